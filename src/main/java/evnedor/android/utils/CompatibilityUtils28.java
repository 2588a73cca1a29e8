package evnedor.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

class CompatibilityUtils28 {
    /**
     * getLongVersionCode exists only from API 28, so callers must check the SDK level first.
     */
    static long getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                .getLongVersionCode();
    }
}
