/*
 * Foreground service that follows the device position during one chegada and reports its distance
 * to each Portaria. The static helpers send intents, and onStartCommand dispatches them by action.
 * START stores the chegada and gate list, resets distances and the alert flag, creates a fused
 * location client and shows a permanent notification. START_LOCATION subscribes to updates,
 * GET_LAST_LOCATION reads one cached fix, SET_ALERTA_ACIONADO changes the flag and resends, and
 * STOP unsubscribes and ends the service. Each fix gives a rounded distance in metres per gate,
 * which is broadcast per gate through EvneDorClient and sent as one combined update. startLocation
 * and getLastLocation do nothing until START has created the client.
 */
package evnedor.android.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import evnedor.android.R;
import evnedor.android.activities.ChegadaActivity;
import evnedor.android.utils.NotificationUtils;
import evnedor.android.utils.Portaria;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class LocationService extends Service
{
    private static final String TAG = "LocationService";

    /**
     * Intent actions set by the static helpers below and matched in onStartCommand.
     */
    private static final String ACTION_START = "com.evnedor.android.location.START";
    private static final String ACTION_START_LOCATION = "com.evnedor.android.location.START_LOCATION";
    private static final String ACTION_GET_LAST_LOCATION = "com.evnedor.android.location.GET_LAST_LOCATION";
    private static final String ACTION_SET_ALERTA_ACIONADO = "com.evnedor.android.location.ACTION_SET_ALERTA_ACIONADO";
    private static final String ACTION_STOP = "com.evnedor.android.location.STOP";

    /**
     * Define uma atualização de localização de 100ms com distância mínima de 1m.
     */
    public static final LocationRequest LOCATION_REQUEST =
            LocationRequest.create()
                .setInterval(100)
                .setSmallestDisplacement(1)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Lets a bound client obtain this running instance through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    private EvneDorLocationCallback locationCallback;

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Also used as the foreground notification id, cast to int.
     */
    private long chegada;

    private List<Portaria> portarias;

    /**
     * Latest rounded distance in metres for each gate id. START seeds every gate with 1, and
     * sendLocationUpdate reports these values.
     */
    private Map<Long, Integer> distancias;

    /**
     * Sent with every combined update. START resets it to false.
     */
    private boolean alertaAcionado;

    @Override
    public IBinder onBind(final Intent intent)
    {
        return mBinder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        try
        {
            // An intent without an action runs nothing, but still returns the redelivery mode.
            if (intent != null && intent.getAction() != null)
            {
                Timber.tag(LocationService.TAG).e(intent.getAction());

                switch (intent.getAction())
                {
                    case LocationService.ACTION_START:
                        this.start(intent);
                        break;

                    case LocationService.ACTION_START_LOCATION:
                        this.startLocation();
                        break;

                    case LocationService.ACTION_GET_LAST_LOCATION:
                        this.getLastLocation();
                        break;

                    case LocationService.ACTION_SET_ALERTA_ACIONADO:
                        this.setAlertaAcionado(intent);
                        break;

                    case LocationService.ACTION_STOP:
                        this.stop();
                        break;
                }
            }
        }
        catch (Throwable exc)
        {
            Timber.tag(LocationService.TAG).e(exc);

            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        // If the system kills the process, the service is restarted and the last delivered intent
        // is delivered again.
        return Service.START_REDELIVER_INTENT;
    }

    private void setAlertaAcionado(final Intent intent)
    {
        // The new flag is sent at once with the stored distances, without waiting for a new fix.
        this.alertaAcionado = intent.getExtras().getBoolean("alerta_acionado");

        this.sendLocationUpdate();
    }

    private void getLastLocation()
    {
        if (this.mFusedLocationClient == null)
        {
            return;
        }

        // Either fine or coarse permission is enough. With neither, no location is read.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        // The result goes to setLocation(Location), which ignores a null fix when nothing is
        // cached. This path only broadcasts per-gate values: it neither updates distancias nor
        // sends the combined update.
        this.mFusedLocationClient.getLastLocation()
            .addOnSuccessListener(this::setLocation);
    }

    private void startLocation()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        if (this.mFusedLocationClient != null)
        {
            // onStartCommand runs on the main thread, so Looper.myLooper() delivers the callbacks
            // there. Each call registers the current locationCallback again.
            this.mFusedLocationClient.requestLocationUpdates(LocationService.LOCATION_REQUEST, this.locationCallback, Looper.myLooper());
        }
    }

    private void start(final Intent intent)
    {
        final Bundle extras = intent.getExtras();

        this.chegada = extras.getLong("chegada");

        this.portarias = extras.getParcelableArrayList("portarias");

        this.distancias = new HashMap<>();

        // A repeated gate id maps to a single entry.
        for (final Portaria portaria : portarias)
        {
            this.distancias.put(portaria.getId(), 1);
        }

        this.alertaAcionado = false;

        // Unsubscribes the previous callback before both the client and callback are replaced, so
        // a second START does not leave the old subscription running. Updates begin only after
        // START_LOCATION.
        if (this.mFusedLocationClient != null)
        {
            this.mFusedLocationClient.removeLocationUpdates(this.locationCallback);
        }

        this.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        this.locationCallback = new EvneDorLocationCallback();

        final Intent resultIntent = new Intent(this, ChegadaActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final Notification notification = NotificationUtils.createNotificationPermanente(
                this,
                0,
                resultIntent,
                R.drawable.icon_white,
                getString(R.string.chegadas_title),
                getString(R.string.chegadas_info_near),
                null);

        // Required promptly after startForegroundService on Android O and later. The long chegada
        // is truncated to its low 32 bits for the id.
        this.startForeground((int)this.chegada, notification);
    }

    private void stop()
    {
        if (this.mFusedLocationClient != null)
        {
            this.mFusedLocationClient.removeLocationUpdates(this.locationCallback);
            this.mFusedLocationClient = null;
        }

        // true also removes the permanent notification.
        this.stopForeground(true);
        this.stopSelf();
    }

    /**
     * Handles each batch from the subscription started in startLocation and uses only its most
     * recent fix.
     */
    class EvneDorLocationCallback extends LocationCallback
    {
        @Override
        public void onLocationResult(final LocationResult result)
        {
            try
            {
                final Location location = result.getLastLocation();

                if (location != null && LocationService.this.portarias != null)
                {
                    for (final Portaria portaria : LocationService.this.portarias)
                    {
                        final int distancia = LocationService.this.getDistanceFromPortaria(portaria, location);

                        // Stores the new distance before the combined update below reads
                        // distancias.
                        LocationService.this.distancias.put(portaria.getId(), distancia);

                        LocationService.this.setLocation(portaria.getId(), location, distancia);
                    }

                    LocationService.this.sendLocationUpdate();
                }
            }
            catch (Throwable exc)
            {
                Timber.tag(LocationService.TAG).e(exc);

                FirebaseCrashlytics.getInstance().recordException(exc);
            }
        }
    }

    /**
     * distanceBetween writes metres into the first array slot, which is rounded to the nearest
     * whole metre and kept at 0 or more. For example, 12.6 m gives 13.
     */
    private int getDistanceFromPortaria(final Portaria portaria, final Location location)
    {
        final float distancia[] = new float[1];

        Location.distanceBetween(
                portaria.getLocation().latitude,
                portaria.getLocation().longitude,
                location.getLatitude(),
                location.getLongitude(),
                distancia);

        return Math.max(Math.round(distancia[0]), 0);
    }

    /**
     * One-shot path used by GET_LAST_LOCATION. The continuous path in the callback computes the
     * same distances but also stores them.
     */
    private synchronized void setLocation(final Location location)
    {
        if (location != null && this.portarias != null)
        {
            for (final Portaria portaria : this.portarias)
            {
                final int distancia = this.getDistanceFromPortaria(portaria, location);

                this.setLocation(portaria.getId(), location, distancia);
            }
        }
    }

    private void setLocation(final long idPortaria, final Location location, final int distancia)
    {
        EvneDorClient.getInstance().broadcastSetLocation(this, idPortaria, location, distancia);
    }

    /**
     * Two gates with ids 7 and 9 at 13 m and 250 m give
     * [{"id":7,"distancia":13},{"id":9,"distancia":250}]. A gate seeded but never measured reports
     * 1.
     */
    private void sendLocationUpdate()
    {
        final JsonArray portariasJson = new JsonArray();

        for (final Portaria portaria : this.portarias)
        {
            final JsonObject portariaJson = new JsonObject();

            portariaJson.addProperty("id", portaria.getId());
            portariaJson.addProperty("distancia", this.distancias.get(portaria.getId()));

            portariasJson.add(portariaJson);
        }

        EvneDorClient.getInstance().sendLocationUpdate(
                this,
                this.chegada,
                portariasJson,
                this.alertaAcionado,
                false);
    }

    /**
     * On Android O and later the service is started as a foreground service, which obliges start()
     * to call startForeground. Any failure here is only logged.
     */
    public static void startService(final Context context, final long chegada, final ArrayList<Portaria> portarias)
    {
        try
        {
            final Intent intent = new Intent(context, LocationService.class);

            intent.putExtra("chegada", chegada);
            intent.putParcelableArrayListExtra("portarias", portarias);

            intent.setAction(ACTION_START);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(intent);
            }
            else
            {
                context.startService(intent);
            }
        }
        catch (final Throwable thr)
        {
            Timber.tag(TAG).e(thr);
        }
    }

    /**
     * The other helpers use plain startService. Each sends an action handled by the already
     * running instance, and failures are only logged.
     */
    public static void stopService(final Context context)
    {
        try
        {
            final Intent intent = new Intent(context, LocationService.class);
            intent.setAction(ACTION_STOP);
            context.startService(intent);
        }
        catch (final Throwable thr)
        {
            Timber.tag(TAG).e(thr);
        }
    }

    public static void startLocation(final Context context)
    {
        try
        {
            final Intent intent = new Intent(context, LocationService.class);
            intent.setAction(ACTION_START_LOCATION);
            context.startService(intent);
        }
        catch (final Throwable thr)
        {
            Timber.tag(TAG).e(thr);
        }
    }

    public static void getLastLocation(final Context context)
    {
        try
        {
            final Intent intent = new Intent(context, LocationService.class);
            intent.setAction(ACTION_GET_LAST_LOCATION);
            context.startService(intent);
        }
        catch (final Throwable thr)
        {
            Timber.tag(TAG).e(thr);
        }
    }

    public static void setAlertaAcionado(final Context context, boolean alertaAcionado)
    {
        try
        {
            final Intent intent = new Intent(context, LocationService.class);
            intent.setAction(ACTION_SET_ALERTA_ACIONADO);
            intent.putExtra("alerta_acionado", alertaAcionado);
            context.startService(intent);
        }
        catch (final Throwable thr)
        {
            Timber.tag(TAG).e(thr);
        }
    }

    /**
     * Returned by onBind. It gives a client in the same process direct access to the service.
     */
    public class LocalBinder extends Binder
    {
        public LocationService getService()
        {
            return LocationService.this;
        }
    }
}
