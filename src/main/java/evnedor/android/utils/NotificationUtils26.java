/*
 * Builds Android notifications for API 26 and later, where each notification names a channel.
 * createNotification first makes sure the chosen channel exists by calling
 * createNotificationChannel. It then wraps the caller's Intent in an activity PendingIntent, fills
 * a Notification.Builder on the same channel id and sets the flags by hand. The
 * isForegroundChannel flag picks one of two fixed channel ids, so both methods must keep choosing
 * the same constant for the same flag value.
 */
package evnedor.android.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION_CODES;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Date;

@RequiresApi(api = VERSION_CODES.O)
class NotificationUtils26 {

    private static final String DEFAULT_CHANNEL_ID = "geral";
    private static final String DEFAULT_FOREGROUND_CHANNEL_ID = "foreground";

    static Notification createNotification(@NonNull Context context,
                                           int requestCode,
                                           @NonNull Intent intent,
                                           @DrawableRes int smallIcon,
                                           @NonNull CharSequence title,
                                           @NonNull CharSequence message,
                                           @Nullable Date when,
                                           boolean isForegroundChannel) {
        // The channel is registered before anything is built, because on API 26+ a notification
        // needs its channel to exist when it is posted.
        createNotificationChannel(context, isForegroundChannel);

        // FLAG_UPDATE_CURRENT makes a later call with the same requestCode replace the extras of
        // the earlier pending intent instead of keeping the old ones. FLAG_IMMUTABLE stops whoever
        // fires the intent from changing it.
        @SuppressLint("WrongConstant") PendingIntent contentIntent = PendingIntent.getActivity(context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder =
                new Notification.Builder(context, isForegroundChannel ? DEFAULT_FOREGROUND_CHANNEL_ID : DEFAULT_CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(smallIcon)
                        .setBadgeIconType(Notification.BADGE_ICON_LARGE)
                        .setNumber(1);
        if (when != null) {
            builder.setWhen(when.getTime())
                    .setShowWhen(true);
        }
        // Messages longer than 64 characters get BigTextStyle so the full text shows when the
        // notification is expanded. A 65-character message gets the style and a 64-character one
        // does not.
        if (message.length() > 64) {
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(message));
        }
        Notification n = builder.build();
        // Plain assignment replaces any flags the builder set. Foreground notifications get only
        // FLAG_FOREGROUND_SERVICE, and all others get only FLAG_AUTO_CANCEL, so they are removed
        // when tapped.
        n.flags = isForegroundChannel ? Notification.FLAG_FOREGROUND_SERVICE : Notification.FLAG_AUTO_CANCEL;
        return n;
    }

    static void createNotificationChannel(@NonNull Context context,
                                          boolean isForegroundChannel) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        String channelId = isForegroundChannel ? DEFAULT_FOREGROUND_CHANNEL_ID : DEFAULT_CHANNEL_ID;

        // A channel is created only when it is missing. Once it exists, its stored settings are
        // kept, so changing the name, importance, lights or vibration here does not reach a
        // channel that is already registered.
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            // The permanent channel gets IMPORTANCE_NONE with no vibration or lights, while the
            // general one gets IMPORTANCE_HIGH with both.
            channel = new NotificationChannel(channelId,
                    isForegroundChannel ? "Permanente" : "Geral",
                    isForegroundChannel
                            ? NotificationManager.IMPORTANCE_NONE
                            :NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(0xFFFFFFFF);
            channel.setShowBadge(true);
            channel.enableVibration(!isForegroundChannel);
            channel.enableLights(!isForegroundChannel);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
