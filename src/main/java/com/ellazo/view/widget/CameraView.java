/*
 * Shows a camera preview through OpenGL: the view acts as its own GLSurfaceView renderer and hands
 * each GL callback to a CameraRenderer, while a CameraManager owns the hardware camera. The camera
 * is opened on the GL thread in onSurfaceCreated and feeds the renderer's SurfaceTexture. Each new
 * frame triggers requestRender, which leads to onDrawFrame. Filter, flip and beauty settings are
 * queued onto the GL thread. When the renderer finishes a capture, the preview is stopped and the
 * outer listener is told.
 */
package com.ellazo.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import app.contacts.MediaUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import camera.CameraManager;
import render.CameraRenderer;
import filter.FilterManager;

public class CameraView extends GLSurfaceView implements GLSurfaceView.Renderer
        , SurfaceTexture.OnFrameAvailableListener, CameraRenderer.CaptureListener {
	
	private CameraManager camera;
	private CameraRenderer renderer;
	private int previewWidth = 0;
	private int previewHeight = 0;
	private boolean previewStarted = false;
	/**
	 * Starts on the front camera; switchCamera toggles it between front and back.
	 */
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * Set through setOriatation; correctBitmap and resetRenderer read it.
	 */
	private int orientation;
	/**
	 * Receives onCaptureFinished after this view has stopped the preview.
	 */
	private CameraRenderer.CaptureListener captureListener;
	private Context context;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	private void initView(Context context) {

		// The GLES 2 context version has to be set before setRenderer.
		setEGLContextClientVersion(2);

		setRenderer(this);

		// Frames are drawn only when onFrameAvailable calls requestRender, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		this.setPreserveEGLContextOnPause(true); 
		
		this.setCameraDistance(100); 

		renderer = new CameraRenderer(context);

		renderer.setCaptureListener(this);

		camera = new CameraManager();
	}
	
	/**
	 * Releases any open camera first, so switchCamera and onResume can reopen without holding two
	 * cameras. In onSurfaceCreated it runs after renderer.onSurfaceCreated, so the renderer's
	 * texture is fetched after its surface setup.
	 */
	private void openCamera(int cameraId) {
		camera.releaseCamera();
		camera.openCamera(cameraId);
		renderer.setCameraId(cameraId);
		Point size = camera.getPreviewSize();
		previewWidth = size.x;
		previewHeight = size.y;
        SurfaceTexture previewSurface = renderer.getSurfaceTexture();
        previewSurface.setOnFrameAvailableListener(this);
        camera.setPreviewTexture(previewSurface);
        camera.startPreview();
	}
	/**
	 * Becomes true only once a positive preview size is known. Nothing here sets it back to false,
	 * so later surface recreations skip reopening.
	 */
	private void markPreviewReady() {
		if(!previewStarted) {
            if (previewWidth > 0 && previewHeight > 0) {
                previewStarted = true;
            }
		}
	}

	public void setBeautyLevel(final int level) {
		// Queued so the renderer is changed on the GL thread, not the caller's thread.
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.setBeautyLevel(level);
			}
		});
	}

	public void focusAt(Point point, Camera.AutoFocusCallback callback) {
		camera.focusOnPoint(point, callback);
	}
	
	public int getBeautyLevel() {
		return renderer.getBeautyLevel();
	}
	
	public int getCameraId() {
		return cameraId;
	}


	public void setHorizontalFlip(final boolean horizontal) {
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.setHorizontalFlip(horizontal);
			}
		});
	}
	
	public void setVerticalFlip(final boolean vertical) {
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.setVerticalFlip(vertical);
			}
		});
	}
	
	/**
	 * Turns the stored orientation into a rotation and flips. For example, orientation 90 on the
	 * back camera gives 0 degrees with both flips. Orientation 270 on a front camera gives 0
	 * degrees with a vertical flip, which the front-camera check below undoes when the sensor
	 * orientation is not 90. Values outside the cases keep their degrees unchanged.
	 */
	public Bitmap correctBitmap(Bitmap bitmap) {
		int degrees = orientation;
		boolean hFlip = false;
		boolean vFlip = false;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
        switch (degrees) {
            case 0:
                degrees = 90;
                break;
            case 90:
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    degrees = 0;
                } else {
                    degrees = 0;
                    hFlip = true;
                    vFlip = true;
                }
                break;
            case 180:
                degrees = 90;
                break;
            case 270:
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    degrees = 0;
                    vFlip = true;
                } else {
                    degrees = 0;
                }
                break;
            case 360:
                degrees = 90;
                break;
        }
		
		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			if(info.orientation != 90) {
				vFlip = !vFlip;
			}
		}

		bitmap = MediaUtils.rotateAndFlip(degrees, bitmap, hFlip, vFlip);
		return bitmap;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Skips drawing until openCamera has reported a usable preview size.
		if(previewStarted) {
			renderer.onDrawFrame(gl);
		}
	}
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		requestRender();
	}
	/**
	 * The GL thread pauses first, then the camera is released for other apps.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(camera != null) {
			camera.releaseCamera();
		}
	}
	public void resumePreview() {
		if(camera != null) {
			camera.startPreview();
		}
	}
	public void resetRenderer() {
		queueEvent(new Runnable() {
			
			@Override
			public void run() {
				// Runs on the GL thread: restarts the preview stopped by onCaptureFinished and
				// pushes the current orientation before the reset.
				camera.startPreview();
				renderer.setOrientation(orientation);
				renderer.reset();
			}
		});
	}

	/**
	 * Besides storing the listener, this queues renderer.capture(), so each call also starts a
	 * capture.
	 */
	public void setCaptureListener(CameraRenderer.CaptureListener captureListener) {
		this.captureListener = captureListener;
		queueEvent(new Runnable() {
			 
			@Override
			public void run() {
				renderer.capture();
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// The first open happens in onSurfaceCreated; this only reopens a camera that onPause
		// released.
		if(previewStarted) {
			openCamera(cameraId);
		}
	}
	public void switchCamera() {
		// Unlike the renderer setters, the camera reopens on the caller's thread rather than
		// through queueEvent.
		cameraId = (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		renderer.switchCamera();
		openCamera(cameraId);
	}
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderer.onSurfaceChanged(gl, width, height);
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		renderer.onSurfaceCreated(gl, config);
		if(!previewStarted) {
			openCamera(cameraId);
			markPreviewReady();
		}
		// Runs on every surface creation, so a recreated surface gets the size kept from the
		// earlier open.
		renderer.setPreviewSize(previewWidth, previewHeight);
	}
	public void takePicture(Camera.PictureCallback callback) {
		camera.takePicture(callback);
	}

	public void setOnFilterChangeListener(FilterManager.OnFilterChangeListener onFilterChangeListener) {
		renderer.setOnFilterChangeListener(onFilterChangeListener);
	}

	/**
	 * Stores the orientation for later use; the renderer only receives the current cameraId here.
	 */
	public void setOriatation(int orientation) {
		this.orientation = orientation;
		if(renderer != null) {
			renderer.setCameraId(cameraId);
		}
	}

	public void setSavePath(String path) {
		renderer.setSavePath(path);
	}

	@Override
	public void onCaptureFinished(int width) {
		if(camera != null) {
			// Stopping the preview keeps the captured frame on screen; resumePreview or
			// resetRenderer start it again.
			camera.stopPreview();
		}
		if(captureListener != null) {
			captureListener.onCaptureFinished(width);
		}
	}

}
