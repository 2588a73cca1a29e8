// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning: the scanner here decodes with ZXing.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    @NonNull
    public static BarcodeScanner getClient(@NonNull BarcodeScannerOptions options) {
        return new ZXingBarcodeScanner(options);
    }

    /**
     * Decodes the Y (luminance) plane of the frame, turned upright, with ZXing. The work is done in
     * {@link #process} itself, on the caller's thread, so the returned task is already complete.
     */
    private static final class ZXingBarcodeScanner implements BarcodeScanner {

        private static final int[] ML_KIT_FORMATS = {
                Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR,
                Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF,
                Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_PDF417,
                Barcode.FORMAT_AZTEC};
        private static final BarcodeFormat[] ZXING_FORMATS = {
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
                BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
                BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
                BarcodeFormat.AZTEC};

        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        private volatile boolean closed;

        ZXingBarcodeScanner(BarcodeScannerOptions options) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, toZXingFormats(options.getBarcodeFormats()));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        @NonNull
        @Override
        public Task<List<Barcode>> process(@NonNull InputImage image) {
            if (closed) {
                return Tasks.forException(new IllegalStateException("BarcodeScanner is closed"));
            }
            return Tasks.call(Runnable::run, () -> decode(image));
        }

        @Override
        public void close() {
            closed = true;
        }

        private List<Barcode> decode(InputImage image) {
            int rotation = image.getRotationDegrees();
            int width = (rotation % 180 == 0) ? image.getWidth() : image.getHeight();
            int height = (rotation % 180 == 0) ? image.getHeight() : image.getWidth();
            byte[] luminance = uprightLuminance(image);

            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            Result[] results;
            try {
                results = new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
            } catch (NotFoundException e) {
                return Collections.emptyList();
            }

            List<Barcode> barcodes = new ArrayList<>(results.length);
            for (Result result : results) {
                barcodes.add(toBarcode(result));
            }
            return barcodes;
        }

        /** The Y plane (the frame's first width * height bytes) turned by the image's rotation. */
        private static byte[] uprightLuminance(InputImage image) {
            int w = image.getWidth();
            int h = image.getHeight();
            byte[] y = new byte[w * h];
            // Only the buffer's leading luminance bytes are read; ML Kit also decodes bitmap and
            // media-image inputs.
            ByteBuffer buffer = image.getByteBuffer().duplicate();
            buffer.get(y);

            int rotation = image.getRotationDegrees();
            if (rotation == 0) {
                return y;
            }
            byte[] out = new byte[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int target;
                    if (rotation == 90) {
                        target = col * h + (h - 1 - row);
                    } else if (rotation == 180) {
                        target = (h - 1 - row) * w + (w - 1 - col);
                    } else {
                        target = (w - 1 - col) * h + row;
                    }
                    out[target] = y[row * w + col];
                }
            }
            return out;
        }

        private static Barcode toBarcode(Result result) {
            String text = result.getText();
            String lower = (text == null) ? "" : text.trim().toLowerCase(Locale.ROOT);
            // Only URL or TEXT; ML Kit also detects types such as email, phone, Wi-Fi and contact
            // info.
            int valueType = (lower.startsWith("http://") || lower.startsWith("https://")) ? Barcode.TYPE_URL : Barcode.TYPE_TEXT;
            return new Barcode(text, toMlKitFormat(result.getBarcodeFormat()), valueType, boundingBox(result.getResultPoints()));
        }

        /**
         * The box around ZXing's result points: finder-pattern centres for QR, one scan line for
         * 1D codes (zero height), so smaller than ML Kit's box around the whole code.
         */
        private static Rect boundingBox(ResultPoint[] points) {
            if (points == null || points.length == 0) {
                return null;
            }
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (ResultPoint point : points) {
                if (point == null) {
                    continue;
                }
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
            if (left > right) {
                return null;
            }
            return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        }

        private static Set<BarcodeFormat> toZXingFormats(int formats) {
            Set<BarcodeFormat> set = EnumSet.noneOf(BarcodeFormat.class);
            for (int i = 0; i < ML_KIT_FORMATS.length; i++) {
                if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & ML_KIT_FORMATS[i]) != 0) {
                    set.add(ZXING_FORMATS[i]);
                }
            }
            return set;
        }

        private static int toMlKitFormat(BarcodeFormat format) {
            for (int i = 0; i < ZXING_FORMATS.length; i++) {
                if (ZXING_FORMATS[i] == format) {
                    return ML_KIT_FORMATS[i];
                }
            }
            return Barcode.FORMAT_UNKNOWN;
        }
    }
}
