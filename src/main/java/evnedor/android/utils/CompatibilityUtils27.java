package evnedor.android.utils;

import android.app.Activity;

/**
 * API 27 Activity calls, used only after the caller checks SDK_INT.
 */
class CompatibilityUtils27 {
    static void setTurnScreenOn(Activity activity, boolean value) {
        activity.setTurnScreenOn(value);
    }

    static void setShowWhenLocked(Activity activity, boolean value) {
        activity.setShowWhenLocked(value);
    }
}
