package evnedor.android.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Date;

/**
 * API 26+ goes through channels in NotificationUtils26; older versions build notifications
 * directly, with a priority.
 */
public class NotificationUtils {
    public static void createNotificationChannelGeral(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils26.createNotificationChannel(context, false);
        }
    }

    /**
     * General notifications: high priority before API 26, cleared when tapped.
     */
    public static Notification createNotificationGeral(Context context, int id, Intent intent,
                                                       int smallIconRes,
                                                       CharSequence title, CharSequence message, Date when) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NotificationUtils26.createNotification(context, id, intent, smallIconRes,
                    title, message, when, false);
        } else {
            return internalCreateNotification(context, id, intent, smallIconRes,
                    title, message, when, false, Notification.PRIORITY_HIGH);
        }
    }

    /**
     * Permanent notifications: minimal priority before API 26, flagged as a foreground service so
     * they can't be swiped away.
     */
    public static Notification createNotificationPermanente(Context context, int id, Intent intent,
                                                            int smallIconRes,
                                                            CharSequence title, CharSequence message, Date when) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NotificationUtils26.createNotification(context, id, intent, smallIconRes,
                    title, message, when, true);
        } else {
            return internalCreateNotification(context, id, intent, smallIconRes,
                    title, message, when, true, Notification.PRIORITY_MIN);
        }
    }

    private static Notification internalCreateNotification(Context context, int id, Intent intent,
                                                           int smallIconRes,
                                                           CharSequence title, CharSequence message, Date when,
                                                           boolean permanente, int priority) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, getPendingIntentFlags());

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIconRes)
                .setPriority(priority);
        if (when != null) {
            builder.setWhen(when.getTime())
                    .setShowWhen(true);
        }
        // Messages longer than 64 characters get the expandable big-text style so the full text
        // can show.
        if (message.length() > 64) {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        Notification notification = builder.build();
        // Assigning flags replaces those set by the builder. Permanent ones get only the
        // foreground-service flag.
        notification.flags = permanente ? Notification.FLAG_FOREGROUND_SERVICE :
                Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        // White LED, 300 ms on and 1000 ms off.
        notification.ledARGB = 0xFFFFFFFF;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.defaults = Notification.DEFAULT_ALL;
        return notification;
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on API 31+. FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing intent with the same request code.
     */
    public static int getPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
