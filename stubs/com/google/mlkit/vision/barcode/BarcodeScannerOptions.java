// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions.
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

import com.google.mlkit.vision.barcode.common.Barcode;

public class BarcodeScannerOptions {

    private final int barcodeFormats;
    private final ZoomSuggestionOptions zoomSuggestionOptions;

    private BarcodeScannerOptions(int barcodeFormats, ZoomSuggestionOptions zoomSuggestionOptions) {
        this.barcodeFormats = barcodeFormats;
        this.zoomSuggestionOptions = zoomSuggestionOptions;
    }

    /** Barcode.FORMAT_* flags or'ed together; 0 (FORMAT_ALL_FORMATS) for all. */
    int getBarcodeFormats() {
        return barcodeFormats;
    }

    public static class Builder {

        private int barcodeFormats = Barcode.FORMAT_ALL_FORMATS;
        private ZoomSuggestionOptions zoomSuggestionOptions;

        @NonNull
        public Builder setBarcodeFormats(int format, @NonNull int... moreFormats) {
            int formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            barcodeFormats = formats;
            return this;
        }

        @NonNull
        public Builder setZoomSuggestionOptions(@NonNull ZoomSuggestionOptions zoomSuggestionOptions) {
            // Stored only; no zoom suggestions are ever made, unlike ML Kit.
            this.zoomSuggestionOptions = zoomSuggestionOptions;
            return this;
        }

        @NonNull
        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(barcodeFormats, zoomSuggestionOptions);
        }
    }
}
