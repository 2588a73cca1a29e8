/*
 * Runs in the background and, once started, registers a non-exported receiver for command
 * broadcasts, creates the general notification channel and starts a database worker thread.
 * Depending on the stored user type, it also shows persistent notifications and starts a student
 * sync thread. onStartCommand routes each incoming action to start, restart, check-start or stop,
 * and the iniciado flag makes setup run once per start/stop cycle and guards teardown. Static
 * helpers send these actions from any Context. Bound clients reach getAlunos and
 * sendRegistroFrequencia through LocalBinder, and both wrap EvneDorClient calls.
 */
package evnedor.android.service;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import evnedor.android.R;
import evnedor.android.activities.CatracaActivity;
import evnedor.android.activities.MainActivity;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseThread;
import evnedor.android.utils.NotificationUtils;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.UsuarioTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class MessageService extends Service {

    private static final String TAG = "MessageService";

    /**
     * onStartCommand compares the intent action against these exact strings. Any other action
     * matches no case, so nothing runs and the service still returns START_STICKY.
     */
    private static final String ACTION_START = "ciaporte.android.evnedor.START";
    private static final String ACTION_STOP = "ciaporte.android.evnedor.STOP";
    private static final String ACTION_RESTART = "ciaporte.android.evnedor.RESTART";
    private static final String ACTION_CHECK_START = "ciaporte.android.evnedor.CHECK_START";

    /**
     * checkStart registers this receiver for the action returned by
     * EvneDorUtils.getBroadcastServiceCommand, and stop unregisters it. It is an inner class so it
     * can reach the service's running threads.
     */
    class CommandBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the "cmd" extra is missing it defaults to 0, which matches neither branch, so
            // the broadcast is ignored.
            int cmd = intent.getIntExtra("cmd", 0);
            // 7: wake up the database thread, 10: download a file
            if (cmd == 7) {
                MessageService.this.doWakeUpDatabaseThread();
            } else if (cmd == 10) {
                // The download thread starts at once and the service keeps no reference to it, so
                // stop() does not interrupt it.
                DownloadAndSaveFileThread downloadAndSaveFileThread = new DownloadAndSaveFileThread(MessageService.this, context,
                    intent.getStringExtra("url"),
                    intent.getStringExtra("name"),
                    intent.getStringExtra("tipo")
                );
                downloadAndSaveFileThread.start();
            }
        }
    }

    /**
     * One binder instance is created per service and handed to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();
    private DatabaseThread databaseThread;
    private AlunosSincThread alunosSincThread;
    private boolean iniciado = false;
    /**
     * The receiver is kept in a field so stop() can unregister the same instance that was
     * registered.
     */
    private CommandBroadcast receiver;

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Because this goes through stop(), destroying the service also schedules the one-minute
        // restart alarm on pre-O devices.
        stop();
    }

    @Override
    public IBinder onBind(Intent arg) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        try {
            // The system redelivers a sticky service with a null intent after killing its process,
            // and that case is treated as a plain start.
            if (intent == null || intent.getAction() == null) {
                start();
            } else {

                switch (intent.getAction()) {
                    case ACTION_START:
                        start();
                        break;
                    case ACTION_RESTART:
                        // stop() clears iniciado, which is what lets the following start() run the
                        // full setup again.
                        stop();
                        start();
                        break;
                    case ACTION_CHECK_START:
                        checkStart();
                        break;
                    case ACTION_STOP:
                        stop();
                        stopSelf();
                        break;
                }
            }
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // START_STICKY asks the system to recreate the service after it is killed. The next call
        // then arrives with a null intent and goes to start().
        return START_STICKY;
    }

    private void start() {
        checkStart();
    }

    private void checkStart() {
        // iniciado is set only after every step succeeds. If a step throws, the flag stays false
        // and the next start or check-start repeats the setup.
        if (!iniciado) {
            SharedPreferences sharedPreferences = getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
            EvneDorUtils.configureCrashlytics(sharedPreferences);

            receiver = new CommandBroadcast();
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
            ActivityCompat.registerReceiver(this, receiver, new IntentFilter(EvneDorUtils.getBroadcastServiceCommand(MessageService.this)), ActivityCompat.RECEIVER_NOT_EXPORTED);
            NotificationUtils.createNotificationChannelGeral(this);

            scheduleStartCheck();
            // usuario_tipo defaults to 0 when it is not stored. The value goes to DatabaseThread
            // and is tested separately against each app type, so either feature, both or neither
            // can start.
            int tipo = sharedPreferences.getInt("usuario_tipo", 0);

            databaseThread = new DatabaseThread(this, tipo);
            databaseThread.start();

            if (UsuarioTipo.APP_ESTOU_CHEGANDO.match(tipo))
                startEstouChegando();

            if (UsuarioTipo.APP_CATRACA.match(tipo))
                startAppCatraca();

            iniciado = true;
        }
    }

    /**
     * Failures are only printed. Setup continues, and iniciado is still set afterwards.
     */
    private void startEstouChegando() {
        try {
            EvneDorClient.getInstance().showPersistentNotification(this, MainActivity.class, R.string.estou_chegando);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAppCatraca() {
        try {
            // The sync thread starts before the notification is shown, so it keeps running even if
            // showing the notification throws.
            alunosSincThread = new AlunosSincThread(this);
            alunosSincThread.start();

            EvneDorClient.getInstance().showPersistentNotification(this, CatracaActivity.class, R.string.app_catraca);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stop() {
        // databaseThread is set to null so that doWakeUpDatabaseThread becomes a no-op. The
        // alunosSincThread reference stays after it is interrupted.
        if (iniciado) {
            iniciado = false;
            unregisterReceiver(receiver);
            if (databaseThread != null) {
                databaseThread.interrupt();
                databaseThread = null;
            }
            if (alunosSincThread != null) {
                alunosSincThread.interrupt();
            }
        }

        // This runs even when the service was never started, so every stop on a pre-O device arms
        // the check alarm.
        scheduleRestart();
    }

    private void scheduleRestart() {
        // Alarms are scheduled only below Android O (API 26). On newer versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // For example, a call at 10:00 sets the check alarm for 10:01.
            calendar.add(Calendar.MINUTE, 1);
            EvneDorUtils.setCheckStartAlarm(this, calendar);
        }
    }

    private void scheduleStartCheck() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The first check fires 60 minutes from now.
            calendar.add(Calendar.MINUTE, 60);
            // repeats every hour
            EvneDorUtils.setCheckStartRepeatingAlarm(this, calendar, AlarmManager.INTERVAL_HOUR);
        }
    }

    private void doWakeUpDatabaseThread() {
        // databaseThread is null before the first start and after stop, and a command broadcast
        // can arrive at either time.
        if (databaseThread != null) {
            databaseThread.wakeUp();
        }
    }

    static public void startService(Context context) {
        try {
            Intent intent = new Intent(context, MessageService.class);
            intent.setAction(MessageService.ACTION_START);
            // startService can throw on Android O and later when the app is in the background.
            // Each helper catches this and only prints it.
            context.startService(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static public void restartService(Context context) {
        try {
            Intent intent = new Intent(context, MessageService.class);
            intent.setAction(MessageService.ACTION_RESTART);
            context.startService(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static public void checkStartService(Context context) {
        try {
            Intent intent = new Intent(context, MessageService.class);
            intent.setAction(MessageService.ACTION_CHECK_START);
            context.startService(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * getService returns the outer instance, so a bound client in the same process calls the
     * service's methods directly.
     */
    public class LocalBinder extends Binder {
        public MessageService getService() {
            return MessageService.this;
        }
    }

    /**
     * Fetches the "alunos" array from EvneDorClient and turns each element into an Aluno built
     * from id, nome, carteirinha and foto. The list is pre-sized to the array length, an empty
     * array gives an empty list, and any failure propagates to the caller.
     */
    public List<Aluno> getAlunos() throws Throwable {
        EvneDorClient httpClient = EvneDorClient.getInstance();
        JsonObject jsonObject = httpClient.getAlunos(this);
        JsonArray rows = jsonObject.getAsJsonArray("alunos");
        List<Aluno> alunos = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            JsonObject json = rows.getAsJsonObject(i);
            Aluno aluno = new Aluno(
                json.getAsLong("id"),
                json.getAsString("nome"),
                json.getAsString("carteirinha"),
                json.getAsString("foto")
            );
            alunos.add(aluno);
        }
        return alunos;
    }

    /**
     * Returns false only for the four checked exceptions listed. Runtime exceptions still reach
     * the caller.
     */
    public boolean sendRegistroFrequencia(long alunoId, Date date, ClipEntradaSaida clipEntradaSaida) {
        try {
            EvneDorClient.getInstance().sendRegistroFrequencia(this, alunoId, date, clipEntradaSaida);
            return true;
        } catch (IOException | InterruptedException | KeyManagementException | NoSuchAlgorithmException e) {
            Timber.tag(TAG).e(e, "Falha ao enviar frequencia");
            return false;
        }
    }

}
