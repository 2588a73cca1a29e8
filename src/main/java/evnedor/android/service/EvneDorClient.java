/*
 * Turns push events and app requests into local database changes, scheduled reminders,
 * notifications, broadcasts and POST requests to the server's "cmd" endpoint. Every request body
 * comes from buildBody: a JSON object with the command name and build constants, plus the stored
 * phone and access token when the flag is set. enviaComandoAsync sends on a new thread and reports
 * through an EnviaComandoListener. The blocking enviaComando instead checks the response's
 * "result" field and retries transport errors with exponential backoff. One lazily created
 * instance holds the scheduler and the location-update throttle state that all callers share.
 */
package evnedor.android.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.activities.MainActivity;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Constants;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.utils.JsonUtils;
import evnedor.android.utils.NotificationUtils;
import evnedor.commons.utils.IOUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.net.OperationResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import timber.log.Timber;

public class EvneDorClient {

  private static final String TAG = "EvneDorClient";

  /**
   * Created on first use by getInstance; the constructor also assigns it.
   */
  private static EvneDorClient instance = null;

  /**
   * Sets, cancels and runs reminders for received clips; doClipReceived, doClipDeleted and
   * doNotificationReceive all go through this one scheduler.
   */
  private final SchedulerManager schedulerManager;

  private static final String CONTENT_TYPE = "application/json;charset=UTF-8";
  /**
   * Timeout handed to UrlUtils.getConnection for every request, both async and blocking.
   */
  private static final int CONNECTION_TIMEOUT = 30000;
  /**
   * Attempt numbers start at 1, so a limit of 5 allows the first try plus up to four retries in
   * the blocking path.
   */
  private static final int MAX_TENTATIVAS = 5;

  /**
   * Minimum gap between location_update sends, in milliseconds, compared against
   * System.currentTimeMillis() differences.
   */
  private static final long MIN_LOCATION_UPDATE_INTERVAL = 5000;
  /**
   * Written only when a location update succeeds, so failed sends never hold back the next one; it
   * starts at 0, so the first call always passes the interval check.
   */
  private long lastLocationUpdate;
  /**
   * The last alert flag queued for sending; a different value bypasses the interval throttle.
   */
  private boolean alertaAcionado;

  /**
   * Reports each location_update outcome as a broadcast on the location-update action, with no
   * retry.
   */
  private final EnviaComandoListener locationUpdateListener = new EnviaComandoListener() {
    @Override
    public void onEnviaComandoSuccess(final Context context, final String message) {
      // Only a response body equal to "Ok", ignoring case, counts as success; any other body is
      // broadcast as an error, with the body as its message.
      broadcast(context, EvneDorUtils.getBroadcastLocationUpdate(context), StringUtils.equalsIgnoreCase(message, "Ok") ? OperationResult.SUCCESS : OperationResult.ERROR, message);
      lastLocationUpdate = System.currentTimeMillis();
    }

    @Override
    public void onEnviaComandoFailed(final Context context, final Throwable t, final String cmd, final boolean authenticated, final String[] fieldNames, final Object[] fieldValues, final int tentativa, final int maxTentativas) {
      // The failure is recorded, and listeners get a generic localized message rather than the
      // exception text.
      FirebaseCrashlytics.getInstance().recordException(t);
      broadcast(context, EvneDorUtils.getBroadcastLocationUpdate(context), OperationResult.ERROR, context.getString(R.string.operacao_falhou));
    }
  };

  /**
   * Used for token_refresh; it is given this client.
   */
  private final EnviaComandoListener enviaComandoRetryListener = new EnviaComandoRetryListener(this);

  /**
   * Private, so instances come only from getInstance.
   */
  private EvneDorClient() {
    instance = this;
    schedulerManager = new SchedulerManager();
  }

  public static EvneDorClient getInstance() {
    if (instance == null) {
      instance = new EvneDorClient();
    }
    return instance;
  }

  /**
   * Stores the clip with the current time as its receipt time. Only when insertClipRecebido
   * returns true does it schedule the reminder, acknowledge delivery to the server and broadcast a
   * state change with change code 2. If the insert returns false, none of these three steps run.
   */
  void doClipReceived(final Context context, final long clipId, final long clipEnvioId, final long grupoId, final GrupoTipo grupoTipo, final String grupoNome, final boolean cabecalhoEvento, final Date eventoData, final ClipStatus clipStatus, final String clipMensagem, final String locAddress, final String escolaNome, final int clipLembretes, final Date lembreteHorarioSemana, final Date lembreteHorarioFim, final boolean lembrete, final String tag) {
    final DatabaseHandler db = DatabaseHandler.getInstance(context);
    final ClipRecebido clipRecebido = new ClipRecebido(clipId, new Date(), grupoId, grupoTipo, grupoNome, cabecalhoEvento, eventoData, clipStatus, clipMensagem, locAddress, escolaNome, clipLembretes, lembreteHorarioSemana, lembreteHorarioFim, tag, clipEnvioId);
    if (db.insertClipRecebido(clipRecebido)) {
      // A message that is itself a reminder gets no new schedule, so reminders do not schedule
      // further reminders.
      if (!lembrete) {
        schedulerManager.set(context, clipRecebido);
      }
      sendSetEntregue(context, clipId, clipEnvioId);
      context.sendBroadcast(new Intent(EvneDorUtils.getBroadcastClipStateChange(context)).putExtra("id", clipId).putExtra("change", 2));
    }
  }

  /**
   * Sends the gate id, the Location and the distance to listeners of the set-location action.
   */
  void broadcastSetLocation(final Context context, final long portariaId, final Location location, final int distance) {
    final Intent intent = new Intent(EvneDorUtils.getBroadcastSetLocation(context));
    intent.putExtra("portaria", portariaId);
    intent.putExtra("location", location);
    intent.putExtra("distance", distance);
    context.sendBroadcast(intent);
  }

  /**
   * Posts a general notification whose tap opens MainActivity, carrying every id from the push
   * payload as a string extra. SINGLE_TOP lets an instance already on top receive the intent.
   */
  void showNotification(final Context context, final String tag, final String title, final String text, final String clipId, final String grupoId, final Date clipData, final String responsavelId, final String alunoId, final String escolaId, final String periodoId, final String dest, final String responsavelTipo, final String categoriaId, final String grupoTipo, final String colaboradorId, final String categoriaIds) {
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    final Intent intent = new Intent(context, MainActivity.class);

    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("grupo.id", grupoId);
    intent.putExtra("responsavel.id", responsavelId);
    intent.putExtra("clip.id", clipId);
    intent.putExtra("aluno.id", alunoId);
    intent.putExtra("escola.id", escolaId);
    intent.putExtra("periodo.id", periodoId);
    intent.putExtra("dest", dest);
    intent.putExtra("responsavel.tipo", responsavelTipo);
    intent.putExtra("grupo.tipo", grupoTipo);
    intent.putExtra("categoria.id", categoriaId);
    intent.putExtra("colaborador.id", colaboradorId);
    intent.putExtra("categorias", categoriaIds);

    final Notification notification = NotificationUtils.createNotificationGeral(context, MainActivity.generateRequestCode(), intent, R.drawable.icon_white, title, text, clipData);
    // The notification is keyed by the payload tag with id 0. A later notification with the same
    // tag replaces it, and doClipDeleted cancels it with the same pair.
    notificationManager.notify(tag, 0, notification);
  }

  /**
   * Posts the untagged notification with id 0 and then brings MainActivity forward. A second call
   * replaces the first notification rather than adding one.
   */
  void showPersistentNotification(final Context context, final Class<? extends Activity> clazz, final int strId) {
    final Intent intent = new Intent(context, clazz);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    final Notification notification = NotificationUtils.createNotificationPermanente(context, 0, intent, R.drawable.icon_white, context.getString(R.string.app_name), context.getString(strId), new Date());
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
    startMainActivity(context);
  }

  private void startMainActivity(final Context context) {
    final Intent intent = new Intent(context, MainActivity.class);
    // NEW_TASK is required because the context here may be a service, not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    context.startActivity(intent);
  }

  /**
   * Asks Firebase for the current token and sends it when it is non-blank. Otherwise a background
   * thread sleeps and calls this method again, so it keeps retrying until a token arrives. If
   * getFirebaseToken fails to register the callback, the retry chain stops.
   */
  void doTokenRefresh(final Context context) {
    getFirebaseToken(task -> {
      try {
        final String firebaseToken = task.isSuccessful() ? task.getResult() : null;
        if (StringUtils.isNotBlank(firebaseToken)) {
          sendNewToken(context, firebaseToken);
        } else {
          new Thread(() -> {
            try {
              Thread.sleep(60 * 1000L); // tenta novamente em 1 minuto
              doTokenRefresh(context);
            } catch (final Throwable t) {
              FirebaseCrashlytics.getInstance().recordException(t);
              Timber.tag(TAG).e(t, "Erro tentando enviar novamente o comando");
            }
          }).start();
        }
      } catch (final Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        Timber.tag(TAG).e(t);
      }
    });
  }

  /**
   * Starts the token_refresh command at attempt 1 with a limit of 10; the retry listener receives
   * both numbers on failure.
   */
  void sendNewToken(final Context context, final String firebaseToken) {
    enviaComandoAsync(context, "token_refresh", true, enviaComandoRetryListener, 1, 10, new String[]{"firebase_token", "firebase_storage"}, firebaseToken, BuildConfig.FIREBASE_STORAGE);
  }

  /**
   * Removes the stored clip, cancels its scheduled reminder and clears its notification using the
   * same tag and id 0 that showNotification uses.
   */
  void doClipDeleted(final Context context, final long clipId, final String tag) {
    final DatabaseHandler db = DatabaseHandler.getInstance(context);
    db.deleteClipRecebido(clipId);
    schedulerManager.cancel(context, clipId);
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(tag, 0);
  }

  /**
   * If Firebase cannot be reached at all, the error is only logged and the listener is never
   * called.
   */
  public void getFirebaseToken(final OnCompleteListener<String> onCompleteListener) {
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(onCompleteListener);
    } catch (final Throwable t) {
      FirebaseCrashlytics.getInstance().recordException(t);
      Timber.tag(TAG).e(t, "Firebase initialization failed");
    }
  }

  /**
   * Hands the whole bundle to the scheduler, which decides what to run.
   */
  void doNotificationReceive(final Context context, final Bundle bundle) {
    schedulerManager.execute(context, bundle);
  }

  public void sendLocationUpdate(final Context context, final long chegada, final JsonArray portarias, final boolean alertaAcionado, final boolean force) {
    // Example: the last success was at t=10000 with the same flag. A call at t=14000 is skipped,
    // and one at t=15001 is sent. A changed flag or force sends at once.
    if (force || System.currentTimeMillis() - lastLocationUpdate > MIN_LOCATION_UPDATE_INTERVAL || this.alertaAcionado != alertaAcionado) {
      enviaComandoAsync(context, "location_update", true, locationUpdateListener, 1, 3, new String[]{"chegada", "portarias", "alerta_acionado"}, chegada, portarias, alertaAcionado);
      // Stored as soon as the request is queued, before its outcome is known.
      this.alertaAcionado = alertaAcionado;
    }
  }

  void sendRegistroFrequencia(final Context context, final long alunoId, final Date dateTime, final ClipEntradaSaida clipEntradaSaida) throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
    // The direction is sent as the enum's ordinal, so reordering the ClipEntradaSaida constants
    // would change the values the server receives.
    enviaComando(context, "registro_frequencia", true, 1, MAX_TENTATIVAS, new String[]{"aluno", "data", "sentido"}, alunoId, dateTime, clipEntradaSaida.ordinal());
  }

  public JsonObject getCatracaConfig(final Context context) throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
    // With null field names, only the base and credential fields are sent; the caller gets the
    // parsed response object.
    return enviaComando(context, "get_catraca_config", true, 1, MAX_TENTATIVAS, null);
  }

  JsonObject getAlunos(final Context context) throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
    return enviaComando(context, "get_alunos", true, 1, MAX_TENTATIVAS, null);
  }

  /**
   * Builds the body on the calling thread and sends it on a new thread, where the listener
   * callbacks also run. A null body sends nothing and calls no listener. Any failure, including a
   * non-200 status, goes to onEnviaComandoFailed together with the original arguments and attempt
   * numbers, so the listener can resend.
   */
  public void enviaComandoAsync(final Context context, final String cmd, final boolean encriptarBody, final EnviaComandoListener listener, final int tentativa, final int maxTentativas, final String[] fieldNames, final Object... fieldValues) {
    try {
      final String body = buildBody(context, cmd, encriptarBody, fieldNames, fieldValues);
      if (body != null) {
        new Thread(() -> {
          try {
            final HttpURLConnection connection = UrlUtils.getConnection(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + "cmd", "POST", body, CONTENT_TYPE, CONNECTION_TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
              // Logged before the body is read, so the status shows up even if reading the body
              // fails.
              Timber.tag(TAG).e(cmd + " falhou: " + connection.getResponseCode() + "-" + connection.getResponseMessage());
            }
            final String response;
            try (InputStream is = UrlUtils.getUncompressedInputStream(connection)) {
              response = IOUtils.readString(is, connection.getContentLength());
            }
            // The error body read above becomes part of the exception message, which the catch
            // below passes to the listener.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
              throw new RuntimeException(connection.getResponseCode() + " => " + response);
            } else {
              if (listener != null) {
                listener.onEnviaComandoSuccess(context, response);
              }
            }
          } catch (final Throwable t) {
            Timber.tag(TAG).e(t, "EvneDorClient.enviaComando falhou");
            if (listener != null) {
              listener.onEnviaComandoFailed(context, t, cmd, encriptarBody, fieldNames, fieldValues, tentativa, maxTentativas);
            }
          }
        }).start();
      }
    } catch (final Throwable t) {
      // Catches errors from buildBody itself, for example fieldValues shorter than fieldNames, and
      // reports them through the same listener.
      Timber.tag(TAG).e(t, "EvneDorClient.enviaComando falhou");
      if (listener != null) {
        listener.onEnviaComandoFailed(context, t, cmd, encriptarBody, fieldNames, fieldValues, tentativa, maxTentativas);
      }
    }
  }

  private JsonObject enviaComando(final Context context, final String cmd, final String fieldName, final Object fieldValue) throws NoSuchAlgorithmException, IOException, KeyManagementException, InterruptedException {
    // Sends one named field, starting at attempt 1 with the default limit.
    return enviaComando(context, cmd, true, 1, MAX_TENTATIVAS, new String[]{fieldName}, fieldValue);
  }

  /**
   * Blocks until the server answers. A non-200 status or a "result" other than SUCCESS throws a
   * RuntimeException, which the retry catch does not handle, so those cases are never retried.
   * Only IOException and the two security exceptions lead to a backoff and a recursive call with
   * the next attempt number.
   */
  private JsonObject enviaComando(final Context context, final String cmd, final boolean encriptar, final int tentativa, final int maxTentativas, final String[] fieldNames, final Object... fieldValues) throws IOException, NoSuchAlgorithmException, KeyManagementException, InterruptedException {
    final String body = buildBody(context, cmd, encriptar, fieldNames, fieldValues);
    try {
      final HttpURLConnection connection = UrlUtils.getConnection(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + "cmd", "POST", body, CONTENT_TYPE, CONNECTION_TIMEOUT);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        Timber.tag(TAG).e(cmd + " falhou: " + connection.getResponseCode() + " => " + connection.getResponseMessage());
      }
      final String response;
      try (InputStream is = UrlUtils.getUncompressedInputStream(connection)) {
        response = IOUtils.readString(is, connection.getContentLength());
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new RuntimeException(connection.getResponseCode() + " => " + response);
      } else {
        final JsonObject jo = JsonParser.parseString(response).getAsJsonObject();
        // The "result" number is narrowed to a byte before it is mapped to an OperationResult.
        final OperationResult result = OperationResult.get((byte) jo.getAsInt("result"));
        if (result != OperationResult.SUCCESS) {
          throw new RuntimeException(result + " => " + jo.getAsString("message"));
        }
        return jo;
      }
    } catch (IOException | KeyManagementException | NoSuchAlgorithmException t) {
      // Example: with attempt 1 and a limit of 5, failures on attempts 1 to 4 each wait and retry,
      // and a failure on attempt 5 is recorded and rethrown to the caller.
      if (tentativa < maxTentativas) {
        UrlUtils.doExponentialBackoff(tentativa);
        return enviaComando(context, cmd, encriptar, tentativa + 1, maxTentativas, fieldNames, fieldValues);
      } else {
        FirebaseCrashlytics.getInstance().recordException(t);
        throw t;
      }
    }
  }

  /**
   * Returns null only when credentials are requested and the stored access token is blank. Each
   * field name is paired with the value at the same index, so extra values are ignored and too few
   * values throw.
   */
  private String buildBody(final Context context, final String cmd, final boolean encriptar, final String[] fieldNames, final Object[] fieldValues) {
    final JsonObject jo = new JsonObject();
    jo.addProperty("cmd", cmd);
    // The skin is sent as its enum ordinal.
    jo.addProperty("skin", BuildConfig.APP_SKIN.ordinal());
    jo.addProperty("escola", BuildConfig.APP_ESCOLA);
    jo.addProperty("agrupamento", BuildConfig.APP_AGRUPAMENTO);
    if (encriptar) {
      // Credentials are read from the private "EvneDorConfig" preferences on every call, so a
      // changed token takes effect on the next request.
      final SharedPreferences preferences = context.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
      final String phone = preferences.getString("phone_number", null);
      final String token = preferences.getString("access_token", null);
      if (StringUtils.isBlank(token)) {
        return null;
      }
      jo.addProperty("phone", phone);
      jo.addProperty("access_token", token);
    }
    if (fieldNames != null) {
      for (int i = 0; i < fieldNames.length; i++) {
        jo.add(fieldNames[i], JsonUtils.toJsonElement(fieldValues[i]));
      }
    }
    return jo.toString();
  }

  private void broadcast(final Context context, final String broadcastAction, final OperationResult result, final String message) {
    final Intent intent = new Intent(broadcastAction);
    // The result is sent as its numeric value, not as the enum.
    intent.putExtra("result", result.getValue());
    intent.putExtra("message", message);
    context.sendBroadcast(intent);
  }

  public void sendSetEntregue(final Context context, final long clipId, final long clipEnvioId) {
    // Acknowledges delivery of a clip with a limit of 3 attempts; the listener is built with the
    // clip id for its own handling.
    enviaComandoAsync(context, "set_entregue", true, new EnviaComandoSetEntregueListener(this, clipId), 1, 3, new String[]{"clip", "envio"}, clipId, clipEnvioId);
  }
}
