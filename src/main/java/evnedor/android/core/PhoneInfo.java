package evnedor.android.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;

import timber.log.Timber;

public class PhoneInfo {
    private static final String TAG = "PhoneInfo";

    private final Context context;

    public PhoneInfo(Context context) {
        this.context = context;
    }

    public String getPhoneOsVersion() {
        return AndroidUtils.getOsVersion();
    }

    public String getPhoneManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getPhoneAppVersion() {
        return AndroidUtils.getAppVersion(context);
    }

    /**
     * Diagonal in inches, rounded to one decimal. Returns 0 when it cannot be measured.
     */
    public double getScreenSize() {
        try {
            Display display = getDisplay();
            if (display == null) {
                return 0;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            // A zero dpi would make the division infinite.
            if (metrics.xdpi <= 0 || metrics.ydpi <= 0) {
                return 0;
            }
            double x = metrics.widthPixels / metrics.xdpi;
            double y = metrics.heightPixels / metrics.ydpi;
            // For example, 1080x2400 at 400 dpi gives 2.7 and 6.0 inches, sqrt(7.29 + 36) = 6.58,
            // which rounds to 6.6.
            return Math.round(Math.sqrt(x * x + y * y) * 10) / 10.0;
        } catch (Throwable t) {
            Timber.tag(TAG).e(t);
            return 0;
        }
    }

    public String getScreenResolution() {
        Display display = getDisplay();
        if (display == null) {
            return null;
        }
        Point size = CompatibilityUtils.getSize(display);
        return size.x + "x" + size.y;
    }

    public long getDataFreeSpace() {
        try {
            return Environment.getDataDirectory().getUsableSpace();
        } catch (Throwable t) {
            Timber.tag(TAG).e(t);
            return 0;
        }
    }

    public long getExternalStorageFreeSpace() {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return Environment.getExternalStorageDirectory().getUsableSpace();
            }
        } catch (Throwable t) {
            Timber.tag(TAG).e(t);
        }
        return 0;
    }

    public String getWebviewPackage() {
        // Null below Android O or when the lookup fails.
        PackageInfo info = getWebviewPackageInfo();
        return info != null ? info.packageName : null;
    }

    public String getWebviewVersion() {
        PackageInfo info = getWebviewPackageInfo();
        return info != null ? info.versionName : null;
    }

    private PackageInfo getWebviewPackageInfo() {
        // getCurrentWebViewPackage exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return WebView.getCurrentWebViewPackage();
            } catch (Throwable t) {
                Timber.tag(TAG).e(t);
            }
        }
        return null;
    }

    private Display getDisplay() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager != null ? windowManager.getDefaultDisplay() : null;
    }
}
