package camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import app.contacts.ScreenSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One open android.hardware.Camera: preview into a texture, focus on a point, take a picture.
 * Calls made with no camera open do nothing.
 */
public class CameraManager {
    static final int MAX_PREVIEW_WIDTH = 1280;

    Camera camera;

    /** Opens the camera with a preview size of at most 1280 wide (widest first), continuous focus when it has it. */
    public void openCamera(int cameraId) {
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= MAX_PREVIEW_WIDTH && (best == null || size.width > best.width)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** The preview size (x width, y height); 0,0 with no camera open. */
    public Point getPreviewSize() {
        if (camera == null) {
            return new Point(0, 0);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        return new Point(size.width, size.height);
    }

    public void setPreviewTexture(SurfaceTexture texture) {
        if (camera != null) {
            try {
                camera.setPreviewTexture(texture);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Focuses on the area around the point, given in the camera's landscape frame scaled to the
     * screen (x up to ScreenSize.width, y up to ScreenSize.height). A camera that cannot focus
     * on an area runs a plain autofocus instead.
     */
    public void focusOnPoint(Point point, Camera.AutoFocusCallback callback) {
        if (camera == null) {
            return;
        }
        int x = point.x * 2000 / Math.max(ScreenSize.width, 1) - 1000;
        int y = point.y * 2000 / Math.max(ScreenSize.height, 1) - 1000;
        Rect area = new Rect(clamp(x - 100), clamp(y - 100), clamp(x + 100), clamp(y + 100));
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(area, 1000));
                parameters.setFocusAreas(areas);
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
            }
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            callback.onAutoFocus(false, camera);
        }
    }

    static int clamp(int v) {
        return Math.max(-1000, Math.min(1000, v));
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (camera != null) {
            camera.takePicture(null, null, callback);
        }
    }
}
