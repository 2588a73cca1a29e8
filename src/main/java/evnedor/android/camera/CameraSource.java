package evnedor.android.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

/**
 * Opens a camera (Camera1 API) and hands its NV21 preview frames, one by one, to the frame processor.
 * Used from the main thread; the frames arrive on the thread that opened the camera.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";
    private static final int WANTED_WIDTH = 1280;
    private static final int WANTED_HEIGHT = 720;
    /**
     * Two buffers let the camera fill one while the other is being processed. With
     * setPreviewCallbackWithBuffer, the camera drops frames that arrive when no buffer is free.
     */
    private static final int FRAME_BUFFERS = 2;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private final Object lock = new Object();
    private int facing = CAMERA_FACING_BACK;
    private Camera camera;
    private Size previewSize;
    private int rotationDegrees;
    private VisionProcessorBase<?> frameProcessor;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    /** CAMERA_FACING_BACK or CAMERA_FACING_FRONT; takes effect the next time the camera opens. */
    public void setFacing(int facing) {
        if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
            throw new IllegalArgumentException("Invalid camera facing: " + facing);
        }
        // open() reads facing under the same lock, so a change applies only to the next camera
        // that is opened.
        synchronized (lock) {
            this.facing = facing;
        }
    }

    public int getFacing() {
        return facing;
    }

    public void setMachineLearningFrameProcessor(VisionProcessorBase<?> processor) {
        synchronized (lock) {
            // Setting the same processor again does not stop it; a replaced one is stopped so it
            // ignores any frames and results still on their way.
            if (frameProcessor != null && frameProcessor != processor) {
                frameProcessor.stop();
            }
            frameProcessor = processor;
        }
    }

    /**
     * Opens the camera, if it is not open yet, and sets it up to deliver frames.
     * Throws RuntimeException when the camera cannot be opened.
     */
    public void open() {
        synchronized (lock) {
            if (camera == null) {
                camera = createCamera();
            }
        }
    }

    /** Opens the camera if needed and starts the preview on the surface. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (lock) {
            open();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            return this;
        }
    }

    /** Stops the preview and closes the camera; the frame processor stays. */
    public void stop() {
        synchronized (lock) {
            if (camera == null) {
                return;
            }
            try {
                camera.stopPreview();
                // The callback is cleared before release so no further frames reach onPreviewFrame
                // for this camera.
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Failed to clear camera preview");
            } finally {
                // Release runs in finally, so the camera is freed and the field cleared even when
                // clearing the preview fails.
                camera.release();
                camera = null;
            }
        }
    }

    /** Stops the camera and the frame processor. */
    public void release() {
        synchronized (lock) {
            stop();
            if (frameProcessor != null) {
                frameProcessor.stop();
                frameProcessor = null;
            }
        }
    }

    /** Sets the zoom closest below the ratio (1 = no zoom); false when the camera has no zoom. */
    public boolean setZoom(float zoomRatio) {
        synchronized (lock) {
            if (camera == null) {
                return false;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<Integer> ratios = parameters.getZoomRatios();
            if (!parameters.isZoomSupported() || ratios == null || ratios.isEmpty()) {
                return false;
            }
            // getZoomRatios lists ratios in hundredths, in ascending order, so 1.5x becomes 150.
            // The loop keeps the last index whose ratio is at most 150, and stays at 0 when every
            // ratio is larger.
            int wanted = Math.round(zoomRatio * 100);
            int zoom = 0;
            // Indexes above getMaxZoom are not valid zoom values.
            for (int i = 0; i < ratios.size() && i <= parameters.getMaxZoom(); i++) {
                if (ratios.get(i) <= wanted) {
                    zoom = i;
                }
            }
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            Timber.tag(TAG).d("Zoom %d (%.2fx asked)", zoom, zoomRatio);
            return true;
        }
    }

    /** Size of the frames as the camera gives them (before rotation), once opened. */
    @Nullable
    public Size getPreviewSize() {
        return previewSize;
    }

    /** Clockwise rotation that turns the frames upright, once opened. */
    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /**
     * Called only from open(), under the lock.
     */
    private Camera createCamera() {
        int cameraId = findCamera(facing);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Camera newCamera = Camera.open(cameraId);
        // Guards the case where open returns no camera instead of throwing.
        if (newCamera == null) {
            throw new RuntimeException("Could not open camera " + cameraId);
        }
        // Any failure after opening releases the camera so it is not left held.
        try {
            Camera.Parameters parameters = newCamera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            newCamera.setParameters(parameters);

            // The size is read back because the camera may not apply the one requested. The
            // buffers and frame size must match what is actually delivered.
            Camera.Size actual = newCamera.getParameters().getPreviewSize();
            previewSize = new Size(actual.width, actual.height);
            int displayDegrees = displayRotationDegrees();
            if (info.facing == CAMERA_FACING_FRONT) {
                // Front camera: for example, orientation 270 with the display at 90 gives (270 +
                // 90) % 360 = 0. The display orientation is the opposite turn, because the preview
                // is mirrored.
                rotationDegrees = (info.orientation + displayDegrees) % 360;
                newCamera.setDisplayOrientation((360 - rotationDegrees) % 360);
            } else {
                // Back camera: for example, orientation 90 with the display at 0 gives 90. The
                // +360 keeps the result non-negative before the %.
                rotationDegrees = (info.orientation - displayDegrees + 360) % 360;
                newCamera.setDisplayOrientation(rotationDegrees);
            }

            // NV21 uses 12 bits per pixel, so 1280x720 needs 1280 * 720 * 12 / 8 = 1,382,400
            // bytes.
            int bufferSize = actual.width * actual.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < FRAME_BUFFERS; i++) {
                newCamera.addCallbackBuffer(new byte[bufferSize]);
            }
            newCamera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
            Timber.tag(TAG).d("Camera %d open: %dx%d, rotation %d", cameraId, actual.width, actual.height, rotationDegrees);
            return newCamera;
        } catch (RuntimeException e) {
            newCamera.release();
            throw e;
        }
    }

    /**
     * The fields are copied under the lock and the frame is processed outside it, so stop() and
     * setZoom() are not blocked by detection setup.
     */
    private void onPreviewFrame(byte[] data, Camera frameCamera) {
        VisionProcessorBase<?> processor;
        Size size;
        int rotation;
        synchronized (lock) {
            processor = frameProcessor;
            size = previewSize;
            rotation = rotationDegrees;
        }
        try {
            if (data != null && processor != null && size != null) {
                processor.processFrame(data, size.getWidth(), size.getHeight(), rotation, graphicOverlay);
            }
        } finally {
            synchronized (lock) {
                // the processor copied what it keeps: the buffer goes back to the camera
                if (data != null && camera != null && camera == frameCamera) {
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }

    /** The first camera with the facing; camera 0 when there is none. */
    private static int findCamera(int facing) {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new RuntimeException("No camera on this device");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        // When no camera has the facing, camera 0 is used, so asking for the front camera can open
        // the back one. createCamera uses the real facing from CameraInfo.
        return 0;
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Distance is |dw| + |dh|. For example, 1280x960 scores 240 and 1920x1080 scores
                // 1000. On a tie, the first listed size wins.
                int diff = Math.abs(size.width - WANTED_WIDTH) + Math.abs(size.height - WANTED_HEIGHT);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        // Null when the list is null or empty; the camera's default preview size then stays.
        return best;
    }

    private int displayRotationDegrees() {
        switch (ContextCompat.getDisplayOrDefault(activity).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // Covers ROTATION_0.
                return 0;
        }
    }
}
