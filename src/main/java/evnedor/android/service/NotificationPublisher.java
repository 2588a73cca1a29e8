/*
 * Receives the alarm broadcasts that SchedulerManager creates. It logs each delivery, passes the
 * intent's extras to EvneDorClient.doNotificationReceive, and catches and logs any Throwable.
 */
package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationPublisher extends BroadcastReceiver {

    private static final String TAG = "NotificationPublisher";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "onReceive");
        try {
            EvneDorClient.getInstance().doNotificationReceive(context, intent.getExtras());
        } catch (Throwable t) {
            Log.e(TAG, "Falha processando notificação", t);
        }
    }

}
