// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper, not on Maven Central): a small
// working replacement with only the members the app calls. It starts CropImageActivity, which picks an image
// when none is given, lets the user place the crop window and returns the cropped file's uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class CropImage {

	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
	static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

	private CropImage() {
	}

	/** A builder for the crop activity; with no image given, the activity lets the user pick one first. */
	public static ActivityBuilder activity() {
		return new ActivityBuilder(null);
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/** The result the crop activity returned in its intent, or null. */
	public static ActivityResult getActivityResult(Intent data) {
		return data != null ? new ActivityResult((Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT)) : null;
	}

	public static final class ActivityBuilder {
		private final Uri source;
		private final Bundle options = new Bundle();

		private ActivityBuilder(Uri source) {
			this.source = source;
		}

		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			options.putString("guidelines", guidelines.name());
			return this;
		}

		public ActivityBuilder setActivityTitle(CharSequence title) {
			options.putCharSequence("title", title);
			return this;
		}

		public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
			options.putString("shape", shape.name());
			return this;
		}

		public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
			options.putCharSequence("cropTitle", title);
			return this;
		}

		/** The cropped image is scaled down to fit inside this size. */
		public ActivityBuilder setRequestedSize(int width, int height) {
			options.putInt("reqWidth", width);
			options.putInt("reqHeight", height);
			return this;
		}

		/** Fixes the crop window to this aspect ratio. */
		public ActivityBuilder setAspectRatio(int x, int y) {
			options.putInt("aspectX", x);
			options.putInt("aspectY", y);
			return this;
		}

		/** Colour resource of the activity's title bar. */
		public ActivityBuilder setToolbarColor(int colorRes) {
			options.putInt("toolbarColor", colorRes);
			return this;
		}

		/** Drawable resource of the title bar's back button. */
		public ActivityBuilder setToolbarBackIcon(int drawableRes) {
			options.putInt("backIcon", drawableRes);
			return this;
		}

		/** Colour resource and length (dp) of the marks drawn on the crop window's corners. */
		public ActivityBuilder setBorderCorner(int colorRes, int lengthDp) {
			options.putInt("cornerColor", colorRes);
			options.putInt("cornerLength", lengthDp);
			return this;
		}

		Intent getIntent(Context context) {
			Intent intent = new Intent(context, CropImageActivity.class);
			intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
			intent.putExtra(CROP_IMAGE_EXTRA_OPTIONS, options);
			return intent;
		}

		public void start(Activity activity) {
			activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static final class ActivityResult extends CropImageView.CropResult {
		ActivityResult(Uri uri) {
			super(uri);
		}
	}
}
