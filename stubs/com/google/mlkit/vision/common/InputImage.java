// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage: only camera frames given as a byte buffer.
package com.google.mlkit.vision.common;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class InputImage {

    /** android.graphics.ImageFormat.NV21 */
    public static final int IMAGE_FORMAT_NV21 = 17;
    /** android.graphics.ImageFormat.YV12 */
    public static final int IMAGE_FORMAT_YV12 = 842094169;

    private final ByteBuffer byteBuffer;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        this.byteBuffer = byteBuffer;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    /**
     * A frame whose first {@code width * height} bytes (from the buffer's position) are the Y plane,
     * as in NV21 and YV12. {@code rotationDegrees} turns the frame upright.
     */
    @NonNull
    public static InputImage fromByteBuffer(@NonNull ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Unsupported image format: " + format);
        }
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        if (width <= 0 || height <= 0 || byteBuffer.remaining() < width * height) {
            throw new IllegalArgumentException("Buffer too small for " + width + "x" + height);
        }
        return new InputImage(byteBuffer, width, height, rotationDegrees, format);
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    /** Width of the frame as given (before rotation). */
    public int getWidth() {
        return width;
    }

    /** Height of the frame as given (before rotation). */
    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }
}
