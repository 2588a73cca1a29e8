package evnedor.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import evnedor.android.service.MessageService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Calendar;

import timber.log.Timber;

public class EvneDorUtils {
    private static final String TAG = "EvneDorUtils";

    private static final String ACTION_CHECK_START = "ciaporte.android.evnedor.CHECK_START";
    private static final String DIR_NAME = "EvneDor";
    /**
     * Distinct request codes keep the one-shot and repeating alarms as separate PendingIntents.
     * With equal codes, setting one would replace the other.
     */
    private static final int REQUEST_CHECK_START = 0;
    private static final int REQUEST_CHECK_START_REPEATING = 1;

    /**
     * Actions are prefixed with the package name, so each installed package uses its own broadcast
     * names.
     */
    public static String getBroadcastLogin(Context context) {
        return context.getPackageName() + ".BROADCAST_LOGIN";
    }

    public static String getBroadcastClipStateChange(Context context) {
        return context.getPackageName() + ".BROADCAST_CLIP_STATE_CHANGE";
    }

    public static String getBroadcastDownloadAndSaveFile(Context context) {
        return context.getPackageName() + ".BROADCAST_DOWNLOAD_AND_SAVE_FILE";
    }

    public static String getBroadcastServiceCommand(Context context) {
        return context.getPackageName() + ".BROADCAST_SERVICE_COMMAND";
    }

    public static String getBroadcastLocationUpdate(Context context) {
        return context.getPackageName() + ".BROADCAST_LOCATION_UPDATE";
    }

    public static String getBroadcastSetLocation(Context context) {
        return context.getPackageName() + ".BROADCAST_SET_LOCATION";
    }

    public static void onAppCreate(Context context) {
        // Plants a tree only once, even when called again.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    public static void configureCrashlytics(SharedPreferences preferences) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Missing preferences become "0" or "". Any Crashlytics error is logged instead of
            // thrown.
            crashlytics.setUserId(String.valueOf(preferences.getLong("usuario_id", 0)));
            crashlytics.setCustomKey("usuario_tipo", String.valueOf(preferences.getInt("usuario_tipo", 0)));
            crashlytics.setCustomKey("phone_number", String.valueOf(preferences.getString("phone_number", "")));
        } catch (Throwable t) {
            Timber.tag(TAG).e(t);
        }
    }

    public static File getEvneDorDir(Context context) {
        return mkdirs(new File(context.getFilesDir(), DIR_NAME));
    }

    public static File getEvneDorTempDir(Context context) {
        return mkdirs(new File(context.getCacheDir(), DIR_NAME));
    }

    private static File mkdirs(File dir) {
        // The directory is returned even when creating it failed, so callers may get a path that
        // does not exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Timber.tag(TAG).e("Falha criando %s", dir);
        }
        return dir;
    }

    public static boolean checkEvneDorStorageSpace(Context context, long fileSize) {
        // Strictly greater: exactly enough free space counts as not enough.
        return getEvneDorTempDir(context).getUsableSpace() > fileSize;
    }

    public static void setCheckStartAlarm(Context context, Calendar calendar) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // set() is inexact on current Android, so the alarm may fire later than the calendar
            // time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    getCheckStartIntent(context, REQUEST_CHECK_START));
        }
    }

    public static void setCheckStartRepeatingAlarm(Context context, Calendar calendar, long intervalMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalMillis,
                    getCheckStartIntent(context, REQUEST_CHECK_START_REPEATING));
        }
    }

    private static PendingIntent getCheckStartIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, MessageService.class);
        intent.setAction(ACTION_CHECK_START);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
