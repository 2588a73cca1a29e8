// Stand-in for ML Kit's com.google.mlkit.vision.barcode.ZoomSuggestionOptions.
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

public class ZoomSuggestionOptions {

    /** Receives the zoom ratio (1 = no zoom) the scanner suggests; answers whether the camera took it. */
    public interface ZoomCallback {
        boolean setZoom(float zoomRatio);
    }

    private final ZoomCallback zoomCallback;

    private ZoomSuggestionOptions(ZoomCallback zoomCallback) {
        this.zoomCallback = zoomCallback;
    }

    public static class Builder {

        private final ZoomCallback zoomCallback;

        /**
         * This builder lacks ML Kit's setMaxSupportedZoomRatio.
         */
        public Builder(@NonNull ZoomCallback zoomCallback) {
            this.zoomCallback = zoomCallback;
        }

        @NonNull
        public ZoomSuggestionOptions build() {
            return new ZoomSuggestionOptions(zoomCallback);
        }
    }
}
