package evnedor.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import evnedor.android.R;
import evnedor.android.activities.ChegadaActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CompatibilityUtils {
    private static final String TAG = "CompatibilityUtils";

    public static Point getSize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Requests only the missing permissions and returns false in that case. The result arrives in
     * the callback with requestCode. Returns true, without prompting, when all are granted or the
     * array is empty.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> permissionsNotGranted = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(permission);
            }
        }
        if (!permissionsNotGranted.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionsNotGranted.toArray(new
                    String[0]), requestCode);
            return false;
        }
        return true;
    }

    /**
     * Same check without prompting. An empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Drawable getDrawable(Context context, int res) {
        return ResourcesCompat.getDrawable(context.getResources(), res, null);
    }

    /**
     * Read storage is added below API 33 and write storage below API 29. Camera is added only if
     * the device has any camera, so the result can be empty.
     */
    public static String[] getStorageAndCameraPermission(Context context) {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (CompatibilityUtils.supportCamera(context)) {
            permissions.add(Manifest.permission.CAMERA);
        }

        return permissions.toArray(new String[0]);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener) {
        vto.removeOnGlobalLayoutListener(listener);
    }

    public static boolean supportCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static Uri getUriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return CompatibilityUtils30.getUriFromFile(context, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Falls back in order: visible primary calendar, then any visible calendar, then any calendar,
     * taking the lowest _ID in each step. Returns null without READ_CALENDAR or when no calendar
     * exists.
     */
    public static evnedor.android.utils.Calendar getDefaultCalendar(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        // The column order must match the indexes read by the Calendar constructor.
        String[] projection = {
                Calendars._ID,
                Calendars.CALENDAR_TIME_ZONE,
                Calendars.ACCOUNT_NAME,
                Calendars.CALENDAR_DISPLAY_NAME,
        };

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Cursor cursor = contentResolver.query(
                Calendars.CONTENT_URI,
                projection,
                Calendars.VISIBLE + "=1 AND " + Calendars.IS_PRIMARY + "=1",
                null,
                Calendars._ID + " ASC");
        // On a fresh cursor, moveToNext lands on the first row.
        if (cursor != null && cursor.moveToNext()) {
            return new evnedor.android.utils.Calendar(cursor);
        }

        cursor = contentResolver.query(Calendars.CONTENT_URI, projection, Calendars.VISIBLE + " = 1", null,
                Calendars._ID + " ASC");
        if (cursor != null && cursor.moveToNext()) {
            return new evnedor.android.utils.Calendar(cursor);
        }

        cursor = contentResolver.query(Calendars.CONTENT_URI, projection, null, null,
                Calendars._ID + " ASC");
        if (cursor != null && cursor.moveToNext()) {
            return new evnedor.android.utils.Calendar(cursor);
        }

        return null;
    }

    public static void setClipboardText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * True wakes the screen, keeps it on and shows the activity over the lock screen. False clears
     * each of these again. API 27+ uses the Activity methods and older versions use window flags.
     */
    public static void setKeepScreenActive(Activity activity, boolean value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            CompatibilityUtils27.setTurnScreenOn(activity, value);
        } else {
            internalSetTurnScreenOn(activity, value);
        }
        if (value) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Keyguard dismissal is set through the window flag only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            internalSetDismissKeyguard(activity, value);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            CompatibilityUtils27.setShowWhenLocked(activity, value);
        } else {
            internalSetShowWhenLocked(activity, value);
        }
    }

    private static void internalSetDismissKeyguard(Activity activity, boolean value) {
        if (value) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    private static void internalSetShowWhenLocked(Activity activity, boolean value) {
        if (value) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    private static void internalSetTurnScreenOn(Activity activity, boolean value) {
        if (value) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private static long internalGetAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        //noinspection deprecation
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                .versionCode;
    }

    /**
     * From API 28 the long version code is read through the helper; older versions read the int
     * field. Returns 0 if the package info can't be read.
     */
    public static long getAppVersionCode(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return CompatibilityUtils28.getAppVersionCode(context);
            } else {
                return internalGetAppVersionCode(context);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG).e(e);
            return 0;
        }
    }

    /**
     * If the system says a rationale is due for fine, coarse or (API 29+) background location, a
     * non-cancelable dialog is shown first and its OK button makes the request. Only fine and
     * coarse are requested here; background location has its own request method.
     */
    public static void requestLocationPermission(ChegadaActivity context, int request) {
        boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        rationale |= ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A partir do Android 10 também considera a permissão de localização em segundo plano
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if (rationale) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            (dialog, which) -> internalRequestLocationPermission(context, request))
                    .setMessage(R.string.background_permission_rationale);

            // Shown on the UI thread so this method can be called from another thread.
            context.runOnUiThread(builder::show);
        } else {
            internalRequestLocationPermission(context, request);
        }
    }

    private static void internalRequestLocationPermission(Activity context, int request) {
        ActivityCompat.requestPermissions(context, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, request);
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    public static boolean checkLocationPermission(Activity context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestBackgroundLocationPermission(ChegadaActivity context, int request) {
        ActivityCompat.requestPermissions(context, new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }, request);
    }

    public static boolean checkBackgroundLocationPermission(Activity context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any Throwable from the call is logged and swallowed.
     */
    public static void setRequestedOrientation(Activity activity, int value) {
        try {
            activity.setRequestedOrientation(value);
        } catch (Throwable th) {
            Timber.tag(TAG).e(th);
        }
    }

    /**
     * Form-encodes the value, e.g. "a b&c" becomes "a+b%26c". The Charset overload is used only
     * from API 33. Returns the input unchanged if encoding fails.
     */
    public static String escapeString(String url) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return URLEncoder.encode(url, "UTF-8");
            }
            return URLEncoder.encode(url, StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException e) {
            Timber.tag(TAG).e(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return url;
        }
    }
}
