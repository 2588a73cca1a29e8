package evnedor.android.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.io.IOException;

import timber.log.Timber;

/**
 * Shows a {@link CameraSource}'s preview on a SurfaceView (its first child) scaled to cover the view,
 * centred; other children (the {@link GraphicOverlay}) fill the view.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private GraphicOverlay graphicOverlay;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private int imageWidth;
    private int imageHeight;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        // The surface is child 0. childBounds sizes it to the frame; every other child fills the
        // view.
        addView(surfaceView, 0);
    }

    /**
     * Opens the camera now (IOException or RuntimeException when it cannot) and starts its preview as
     * soon as the surface exists.
     */
    public void start(CameraSource cameraSource, GraphicOverlay graphicOverlay) throws IOException {
        // Switching to another source stops the previous one first.
        if (this.cameraSource != null && this.cameraSource != cameraSource) {
            stop();
        }
        this.cameraSource = cameraSource;
        this.graphicOverlay = graphicOverlay;
        // The camera is opened before updateImageInfo, because the preview size and rotation are
        // known only once it is open.
        cameraSource.open();
        updateImageInfo();
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // The request is cleared only after start succeeds. If start throws, the request stays
            // and is retried on the next surfaceCreated.
            startRequested = false;
        }
    }

    private void updateImageInfo() {
        Size size = cameraSource.getPreviewSize();
        if (size == null) {
            return;
        }
        // At 90 or 270 the upright frame swaps sides: a 1280x720 frame becomes 720x1280.
        boolean turned = cameraSource.getRotationDegrees() % 180 != 0;
        imageWidth = turned ? size.getHeight() : size.getWidth();
        imageHeight = turned ? size.getWidth() : size.getHeight();
        if (graphicOverlay != null) {
            graphicOverlay.setImageSourceInfo(imageWidth, imageHeight, cameraSource.getFacing() == CameraSource.CAMERA_FACING_FRONT);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect bounds = childBounds(child, width, height);
            child.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect bounds = childBounds(child, right - left, bottom - top);
            child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /** The preview covers the view keeping the frame's proportions (centred); the rest fill it. */
    private Rect childBounds(View child, int width, int height) {
        // Until a frame size is known, the surface simply fills the view.
        if (child != surfaceView || imageWidth <= 0 || imageHeight <= 0) {
            return new Rect(0, 0, width, height);
        }
        // Cover scaling: view 1000x1000 with frame 720x1280 gives scale max(1.389, 0.781) = 1.389
        // and a child of 1000x1778 at top -389. The overflow is cropped evenly.
        float scale = Math.max((float) width / imageWidth, (float) height / imageHeight);
        int childWidth = Math.round(imageWidth * scale);
        int childHeight = Math.round(imageHeight * scale);
        int childLeft = (width - childWidth) / 2;
        int childTop = (height - childHeight) / 2;
        return new Rect(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException | RuntimeException e) {
                Timber.tag(TAG).e(e, "Could not start camera preview");
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // Losing the surface does not stop the camera. A new surface restarts the preview only
            // if start() is requested again.
            surfaceAvailable = false;
        }
    }
}
