package evnedor.android.camera.barcodescanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.google.mlkit.vision.barcode.common.Barcode;

import evnedor.android.camera.GraphicOverlay;

/** Draws a barcode's box and, above it, its raw value. */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int COLOR = Color.GREEN;
    private static final float STROKE_DP = 3f;
    private static final float TEXT_SP = 18f;

    private final Barcode barcode;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Label background, filled and drawn without anti-aliasing.
     */
    private final Paint labelPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;

        boxPaint.setColor(COLOR);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_DP,
                overlay.getResources().getDisplayMetrics()));
        labelPaint.setColor(COLOR);
        labelPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SP,
                overlay.getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = barcode.getBoundingBox();
        // Nothing is drawn when the barcode has no bounding box.
        if (box == null) {
            return;
        }
        RectF rect = translateRect(box);
        canvas.drawRect(rect, boxPaint);

        String text = barcode.getRawValue();
        if (text == null || text.isEmpty()) {
            return;
        }
        // The label's padding equals the box's stroke width.
        float padding = boxPaint.getStrokeWidth();
        float textHeight = textPaint.getTextSize();
        float textWidth = textPaint.measureText(text);
        // Label height is text size plus twice the padding. For example, 3dp and 18sp at density 2
        // give 6px and 36px, so the label starts 48px above the box.
        float top = rect.top - textHeight - 2 * padding;
        canvas.drawRect(rect.left - padding, top, rect.left + textWidth + padding, rect.top, labelPaint);
        // The baseline is lifted by the padding plus the descent, so descenders stay inside the
        // label.
        canvas.drawText(text, rect.left, rect.top - padding - textPaint.descent(), textPaint);
    }
}
