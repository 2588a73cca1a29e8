// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode: a code found in a frame.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

import androidx.annotation.Nullable;

public class Barcode {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    /**
     * Only three of ML Kit's value types, with its numbers.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    private final String rawValue;
    private final int format;
    private final int valueType;
    private final Rect boundingBox;

    /**
     * ML Kit has no constructor taking these fields.
     */
    public Barcode(@Nullable String rawValue, int format, int valueType, @Nullable Rect boundingBox) {
        this.rawValue = rawValue;
        this.format = format;
        this.valueType = valueType;
        this.boundingBox = boundingBox;
    }

    @Nullable
    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    public int getValueType() {
        return valueType;
    }

    /** Box around the code in the upright frame's pixels. */
    @Nullable
    public Rect getBoundingBox() {
        return boundingBox;
    }

    @Override
    public String toString() {
        return "Barcode{format=" + format + ", valueType=" + valueType + ", rawValue=" + rawValue + "}";
    }
}
