package evnedor.android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview. Graphics give positions in the upright frame's pixels and turn them
 * into view pixels with {@link Graphic#translateX}/{@link Graphic#translateY}: the frame is scaled to
 * cover the view, centred (as {@link CameraSourcePreview} shows it), and mirrored for the front camera.
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;
    private boolean imageFlipped;

    public abstract static class Graphic {

        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            float viewX = x * overlay.getScaleFactor() + overlay.getOffsetX();
            // Mirroring happens after scaling and offset, about the view's width.
            return overlay.isImageFlipped() ? overlay.getWidth() - viewX : viewX;
        }

        public float translateY(float y) {
            return y * overlay.getScaleFactor() + overlay.getOffsetY();
        }

        /** A box in frame pixels to view pixels. */
        public RectF translateRect(Rect rect) {
            RectF viewRect = new RectF(translateX(rect.left), translateY(rect.top), translateX(rect.right), translateY(rect.bottom));
            // Mirroring swaps left and right, so the rectangle is sorted back into order.
            viewRect.sort();
            return viewRect;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate works from any thread, so graphics may be added off the main thread.
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /** What is drawn now. */
    public List<Graphic> getGraphics() {
        synchronized (lock) {
            // A copy, so onDraw iterates without holding the lock while other threads add or
            // clear.
            return new ArrayList<>(graphics);
        }
    }

    /** Size of the upright frames and whether they are shown mirrored (front camera). */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.imageFlipped = isFlipped;
        }
        postInvalidate();
    }

    public boolean isImageFlipped() {
        return imageFlipped;
    }

    /**
     * Same cover scale as CameraSourcePreview.childBounds, so graphics line up with the preview.
     * It is 1 while either size is unknown.
     */
    float getScaleFactor() {
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        return Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
    }

    float getOffsetX() {
        // Negative when the scaled frame overflows the view. For example, (1000 - 1778) / 2 =
        // -389.
        return imageWidth > 0 ? (getWidth() - imageWidth * getScaleFactor()) / 2 : 0;
    }

    float getOffsetY() {
        return imageHeight > 0 ? (getHeight() - imageHeight * getScaleFactor()) / 2 : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : getGraphics()) {
            graphic.draw(canvas);
        }
    }
}
