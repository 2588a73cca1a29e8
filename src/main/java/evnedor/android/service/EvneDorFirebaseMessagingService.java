/*
 * Receives Firebase Cloud Messaging messages and routes them by the data field "cmd". CLIP_DELETED
 * and CLIP_RECEIVED have their string data parsed into typed values and handed to the
 * EvneDorClient singleton. Any other message that has a notification part is shown as a local
 * notification, with its ids passed on unchanged. New tokens are forwarded to the client. All
 * failures are recorded to Crashlytics and logged, never rethrown.
 */
package evnedor.android.service;

import evnedor.commons.utils.NumberUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.GrupoTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import timber.log.Timber;

public class EvneDorFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "EvneDorFirebaseMeSe";

  @Override
  public void onMessageReceived(final RemoteMessage remoteMessage) {
    // Logs the whole data map and notification at warning level for every message.
    Timber.tag(TAG).w("onMessageReceived: data=" + remoteMessage.getData() + ", notification=" + remoteMessage.getNotification());

    try {
      final Map<String, String> remoteMessageData = remoteMessage.getData();

      // Check if message contains a data payload.
      if (remoteMessageData != null) {

        // The cmd comparison ignores case. A matching cmd takes precedence, so a clip command that
        // also has a notification part never reaches showNotification.
        if (StringUtils.equalsIgnoreCase(remoteMessageData.get("cmd"), "CLIP_DELETED")) {
          final long clipId = NumberUtils.toLong(remoteMessageData.get("clip.id"));
          final String tag = remoteMessageData.get("tag");

          EvneDorClient.getInstance().doClipDeleted(this, clipId, tag);
        } else if (StringUtils.equalsIgnoreCase(remoteMessageData.get("cmd"), "CLIP_RECEIVED")) {
          final long clipId = NumberUtils.toLong(remoteMessageData.get("clip.id"));
          final long clipEnvioId = NumberUtils.toLong(remoteMessageData.get("envio.id"));
          final long clipGrupoId = NumberUtils.toLong(remoteMessageData.get("grupo.id"));
          final GrupoTipo clipGrupoTipo = GrupoTipo.get(NumberUtils.toInt(remoteMessageData.get("grupo.tipo")));
          final String clipGrupoNome = remoteMessageData.get("grupo.nome");
          // Boolean.parseBoolean yields false for a missing key or for any text other than "true",
          // ignoring case.
          final boolean cabecalhoEvento = Boolean.parseBoolean(remoteMessageData.get("clip.cabecalho_evento"));
          // Dates travel as epoch milliseconds and are converted by getDate.
          final Date eventoData = getDate(remoteMessageData.get("evento.data"));
          final ClipStatus clipStatus = ClipStatus.get(NumberUtils.toInt(remoteMessageData.get("clip.status")));
          final String clipMensagem = remoteMessageData.get("clip.mensagem");
          final String locAddress = remoteMessageData.get("evento.loc_address");
          final String escolaNome = remoteMessageData.get("escola.nome");
          final int clipLembretes = NumberUtils.toInt(remoteMessageData.get("clip.lembretes"));
          final Date lembreteHorarioSemana = getDate(remoteMessageData.get("lembrete.horario_semana"));
          final Date lembreteHorarioFim = getDate(remoteMessageData.get("lembrete.horario_fim"));
          final boolean lembrete = Boolean.parseBoolean(remoteMessageData.get("clip.lembrete"));
          final String tag = remoteMessageData.get("tag");

          EvneDorClient.getInstance().doClipReceived(this, clipId, clipEnvioId, clipGrupoId, clipGrupoTipo, clipGrupoNome, cabecalhoEvento, eventoData, clipStatus, clipMensagem, locAddress, escolaNome, clipLembretes, lembreteHorarioSemana, lembreteHorarioFim, lembrete, tag);
        } else if (remoteMessage.getNotification() != null) {
          final String tag = remoteMessage.getNotification().getTag();
          final String title = remoteMessage.getNotification().getTitle();
          final String text = remoteMessage.getNotification().getBody();
          // Tag, title and body must all be non-blank, otherwise nothing is shown; the tag later
          // identifies the notification to replace or cancel.
          if (StringUtils.isNoneBlank(tag, title, text)) {
            // Ids stay as strings and go straight into the intent extras.
            final String clipId = remoteMessageData.get("clip.id");
            final String clipGrupoId = remoteMessageData.get("grupo.id");
            final String clipGrupoTipo = remoteMessageData.get("grupo.tipo");
            final Date clipData = getDate(remoteMessageData.get("clip.data"));
            final String clipResponsavelId = remoteMessageData.get("responsavel.id");
            final String clipResponsavelTipo = remoteMessageData.get("responsavel.tipo");
            final String clipCategoriaId = remoteMessageData.get("categoria.id");
            final String clipAlunoId = remoteMessageData.get("aluno.id");
            final String clipEscolaId = remoteMessageData.get("escola.id");
            final String clipPeriodoId = remoteMessageData.get("periodo.id");
            final String clipColaboradorId = remoteMessageData.get("colaborador.id");
            final String clipDest = remoteMessageData.get("dest");
            final String clipCategoriaIds = remoteMessageData.get("categorias");

            EvneDorClient.getInstance().showNotification(this, tag, title, text, clipId, clipGrupoId, clipData, clipResponsavelId, clipAlunoId, clipEscolaId, clipPeriodoId, clipDest, clipResponsavelTipo, clipCategoriaId, clipGrupoTipo, clipColaboradorId, clipCategoriaIds);
          }
        }
      }
    } catch (final Throwable t) {
      // Any parse or dispatch error drops just this message; the service keeps running.
      FirebaseCrashlytics.getInstance().recordException(t);
      Timber.tag(TAG).e(t, "Falha no processamento do FCM");
    }
  }

  @Override
  public void onNewToken(final String firebaseToken) {
    Timber.tag(TAG).w("onTokenRefresh");
    try {
      // Sending is asynchronous, so this catch sees only errors raised before the request thread
      // starts.
      EvneDorClient.getInstance().sendNewToken(this, firebaseToken);
    } catch (final Throwable t) {
      FirebaseCrashlytics.getInstance().recordException(t);
      Timber.tag(TAG).e(t, "Falha atualizando token FCM");
    }
  }

  /**
   * Values accepted by StringUtils.isZero become null. Any other string must parse as a long, or
   * the NumberFormatException reaches the catch in onMessageReceived and the message is dropped.
   */
  private Date getDate(final String value) {
    return StringUtils.isZero(value) ? null : new Date(Long.parseLong(value));
  }
}
