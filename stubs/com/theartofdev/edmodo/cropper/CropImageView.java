// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper, not on Maven Central): the view that
// shows the image under a crop window the user moves (drag inside) and resizes (drag a corner).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

	public enum Guidelines { ON, OFF }

	public enum CropShape { RECTANGLE, OVAL }

	public static class CropResult {
		private final Uri uri;

		CropResult(Uri uri) {
			this.uri = uri;
		}

		/** The cropped image's file. */
		public Uri getUri() {
			return uri;
		}
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF image = new RectF();
	private final RectF crop = new RectF();
	private final float density;
	private Bitmap bitmap;
	private int aspectX, aspectY;
	private CropShape shape = CropShape.RECTANGLE;
	private Guidelines guidelines = Guidelines.ON;
	private int cornerColor = Color.WHITE;
	private float cornerLength;
	private float lastX, lastY, anchorX, anchorY;
	private int mode; // 0 none, 1 move, 2 resize from the corner opposite (anchorX, anchorY)

	public CropImageView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		cornerLength = 14 * density;
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (getWidth() > 0 && getHeight() > 0) layoutImage();
		invalidate();
	}

	public void setAspectRatio(int x, int y) {
		aspectX = x;
		aspectY = y;
	}

	public void setCropShape(CropShape shape) {
		this.shape = shape;
	}

	public void setGuidelines(Guidelines guidelines) {
		this.guidelines = guidelines;
	}

	public void setBorderCorner(int color, int lengthDp) {
		cornerColor = color;
		cornerLength = lengthDp * density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (bitmap != null && w > 0 && h > 0) layoutImage();
	}

	/** Fits the image into the view and puts the largest crop window of the ratio in its middle, 10% inset. */
	private void layoutImage() {
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
		image.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		float cw = w * 0.8f, ch = h * 0.8f;
		if (aspectX > 0 && aspectY > 0) {
			cw = Math.min(cw, ch * aspectX / aspectY);
			ch = cw * aspectY / aspectX;
		}
		crop.set(image.centerX() - cw / 2, image.centerY() - ch / 2, image.centerX() + cw / 2, image.centerY() + ch / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null || crop.isEmpty()) return;
		canvas.drawBitmap(bitmap, null, image, paint);
		Path shade = new Path();
		shade.setFillType(Path.FillType.EVEN_ODD);
		shade.addRect(image, Path.Direction.CW);
		if (shape == CropShape.OVAL) shade.addOval(crop, Path.Direction.CW);
		else shade.addRect(crop, Path.Direction.CW);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x99000000);
		canvas.drawPath(shade, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xAAFFFFFF);
		paint.setStrokeWidth(density);
		canvas.drawRect(crop, paint);
		if (guidelines == Guidelines.ON) {
			for (int i = 1; i < 3; i++) {
				float x = crop.left + crop.width() * i / 3, y = crop.top + crop.height() * i / 3;
				canvas.drawLine(x, crop.top, x, crop.bottom, paint);
				canvas.drawLine(crop.left, y, crop.right, y, paint);
			}
		}
		paint.setColor(cornerColor);
		paint.setStrokeWidth(3 * density);
		float l = cornerLength;
		canvas.drawLines(new float[] {
				crop.left, crop.top, crop.left + l, crop.top, crop.left, crop.top, crop.left, crop.top + l,
				crop.right, crop.top, crop.right - l, crop.top, crop.right, crop.top, crop.right, crop.top + l,
				crop.left, crop.bottom, crop.left + l, crop.bottom, crop.left, crop.bottom, crop.left, crop.bottom - l,
				crop.right, crop.bottom, crop.right - l, crop.bottom, crop.right, crop.bottom, crop.right, crop.bottom - l }, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null || crop.isEmpty()) return false;
		float x = event.getX(), y = event.getY(), slop = 24 * density;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mode = 0;
			boolean nearLeft = Math.abs(x - crop.left) < slop, nearRight = Math.abs(x - crop.right) < slop;
			boolean nearTop = Math.abs(y - crop.top) < slop, nearBottom = Math.abs(y - crop.bottom) < slop;
			if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
				mode = 2;
				anchorX = nearLeft ? crop.right : crop.left;
				anchorY = nearTop ? crop.bottom : crop.top;
			} else if (crop.contains(x, y)) {
				mode = 1;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				float dx = Math.max(image.left - crop.left, Math.min(image.right - crop.right, x - lastX));
				float dy = Math.max(image.top - crop.top, Math.min(image.bottom - crop.bottom, y - lastY));
				crop.offset(dx, dy);
			} else if (mode == 2) {
				resize(x, y);
			}
			invalidate();
			break;
		default:
			mode = 0;
		}
		lastX = x;
		lastY = y;
		return mode != 0 || event.getAction() != MotionEvent.ACTION_DOWN;
	}

	/** Spans the crop window from the anchor corner to (x, y), kept inside the image, at least 48dp, in ratio. */
	private void resize(float x, float y) {
		float sx = x < anchorX ? -1 : 1, sy = y < anchorY ? -1 : 1;
		float maxW = sx < 0 ? anchorX - image.left : image.right - anchorX;
		float maxH = sy < 0 ? anchorY - image.top : image.bottom - anchorY;
		float min = 48 * density;
		float w = Math.min(maxW, Math.max(min, Math.abs(x - anchorX)));
		float h = Math.min(maxH, Math.max(min, Math.abs(y - anchorY)));
		if (aspectX > 0 && aspectY > 0) {
			w = Math.min(Math.max(w, h * aspectX / aspectY), Math.min(maxW, maxH * aspectX / aspectY));
			h = w * aspectY / aspectX;
		}
		crop.set(Math.min(anchorX, anchorX + sx * w), Math.min(anchorY, anchorY + sy * h),
				Math.max(anchorX, anchorX + sx * w), Math.max(anchorY, anchorY + sy * h));
	}

	/** The image under the crop window, scaled down to fit inside reqWidth x reqHeight when those are set. */
	public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
		float scale = bitmap.getWidth() / image.width();
		int left = Math.max(0, Math.round((crop.left - image.left) * scale));
		int top = Math.max(0, Math.round((crop.top - image.top) * scale));
		int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width() * scale)));
		int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height() * scale)));
		Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
		if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
			float down = Math.min((float) reqWidth / width, (float) reqHeight / height);
			cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * down)),
					Math.max(1, Math.round(height * down)), true);
		}
		return cropped;
	}
}
