package evnedor.android.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import evnedor.android.EvneDorTeste;
import evnedor.android.R;
import evnedor.android.activities.CatracaActivity;
import evnedor.android.activities.MainActivity;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.enums.ClipStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MensagensTest extends EvneDorTeste {

    /**
     * One hour in milliseconds; the last reminder is expected this long before the event.
     */
    private static final long HORA = 3600000L;

    /** A agenda do aparelho (provedor com.android.calendar): uma agenda, guarda o que recebe */
    public static class Agenda extends ContentProvider {
        /**
         * Everything inserted or deleted is kept so the tests can check what the app wrote to the
         * calendar.
         */
        final List<ContentValues> eventos = new ArrayList<>();
        final List<ContentValues> lembretes = new ArrayList<>();
        final List<Uri> excluidos = new ArrayList<>();

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] campos, String sel, String[] args, String ordem) {
            MatrixCursor cursor = new MatrixCursor(campos);
            // Every query returns this one row whatever the selection; the projection must have
            // exactly four columns or addRow throws.
            cursor.addRow(new Object[]{3L, "America/Sao_Paulo", "conta", "Agenda"});
            return cursor;
        }
        public Uri insert(Uri uri, ContentValues valores) {
            // Inserts into the events URI are events; an insert into any other URI counts as a
            // reminder.
            List<ContentValues> lista = uri.equals(CalendarContract.Events.CONTENT_URI) ? eventos : lembretes;
            lista.add(valores);
            // The first insert of each list gets id 41; the deletion check expects event 41.
            return ContentUris.withAppendedId(uri, 40 + lista.size());
        }
        /**
         * Records the URI and reports one row deleted.
         */
        public int delete(Uri uri, String sel, String[] args) { excluidos.add(uri); return 1; }
        public int update(Uri uri, ContentValues valores, String sel, String[] args) { return 0; }
        public String getType(Uri uri) { return null; }
    }

    /** Sábado, daqui a pelo menos 8 dias, às 20:00 */
    private static long sabado() {
        Calendar c = Calendar.getInstance();
        // Eight days plus up to six more to reach Saturday, so even the reminder a week before is
        // still in the future.
        c.add(Calendar.DAY_OF_MONTH, 8);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) c.add(Calendar.DAY_OF_MONTH, 1);
        return em(c.getTimeInMillis(), 0, 20, 0);
    }

    /**
     * Shifts dia by dias days and sets h:m with seconds and milliseconds zeroed, in the default
     * time zone; em(evento, -1, 8, 30) is 8:30 on the day before.
     */
    private static long em(long dia, int dias, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dia);
        c.add(Calendar.DAY_OF_MONTH, dias);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Horário dos lembretes como o servidor manda (hora de Brasília) */
    private static String hora(int h, int m) {
        // Only hour and minute are set, so the date is today's and the seconds and milliseconds
        // are those of now. The expected alarm times have zero seconds, so only the hour and
        // minute of this value can count.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return String.valueOf(c.getTimeInMillis());
    }

    /**
     * Data of a CLIP_RECEIVED message; the tag clip<id> is the tag its notifications are looked up
     * by.
     */
    private static Map<String, String> clip(long id, long evento, int lembretes, String semana, String fim) {
        Map<String, String> d = new HashMap<>();
        d.put("cmd", "CLIP_RECEIVED");
        d.put("clip.id", String.valueOf(id));
        d.put("envio.id", "5");
        d.put("grupo.id", "9");
        d.put("grupo.tipo", "1");
        d.put("grupo.nome", "Reunião");
        d.put("clip.cabecalho_evento", "true");
        d.put("evento.data", String.valueOf(evento));
        d.put("clip.status", "0");
        d.put("escola.nome", "Capital do Saber");
        d.put("clip.lembretes", String.valueOf(lembretes));
        d.put("lembrete.horario_semana", semana);
        d.put("lembrete.horario_fim", fim);
        d.put("tag", "clip" + id);
        return d;
    }

    private static Map<String, String> exclusao(long id) {
        Map<String, String> d = new HashMap<>();
        d.put("cmd", "CLIP_DELETED");
        d.put("clip.id", String.valueOf(id));
        d.put("tag", "clip" + id);
        return d;
    }

    /**
     * Each message goes to a freshly created service, so nothing held by one service instance
     * carries over to the next.
     */
    private void fcm(Map<String, String> dados, RemoteMessage.Notification notificacao) {
        Robolectric.buildService(EvneDorFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(dados, notificacao));
    }

    private ShadowAlarmManager alarmes() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Long> horarios() {
        // Trigger times sorted ascending, so the expected lists are in time order, not clip order.
        return alarmes().getScheduledAlarms().stream().map(a -> a.triggerAtTime).sorted().collect(Collectors.toList());
    }

    private ShadowNotificationManager notificacoes() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String texto(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String abre(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private DatabaseHandler db() {
        return DatabaseHandler.getInstance(app);
    }

    private long postsCmd() {
        // Counts every request to the command endpoint, the failed ones included.
        return servidor.getRequisicoes().stream().filter("POST cmd"::equals).count();
    }

    private ServiceController<MessageService> servico(ServiceController<MessageService> c, String acao) {
        Intent intent = new Intent(app, MessageService.class).setAction("ciaporte.android.evnedor." + acao);
        // The first call builds and creates the service; later calls reuse the controller, so each
        // action reaches the same instance.
        c = c == null ? Robolectric.buildService(MessageService.class, intent).create() : c.withIntent(intent);
        c.startCommand(0, 1);
        processaLooper();
        return c;
    }

    private long receptoresDeComando() {
        String acao = EvneDorUtils.getBroadcastServiceCommand(app);
        // Receivers registered for the command broadcast; starting or restarting must never leave
        // more than one.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction(acao)).count();
    }

    @Test
    public void clipRecebidoGuardaAgendaConfirmaEExclui() throws Exception {
        autentica(0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Agenda agenda = Robolectric.setupContentProvider(Agenda.class, "com.android.calendar");
        long evento = sabado();
        fcm(clip(11, evento, 15, hora(8, 30), hora(10, 15)), null);
        // The same clip arrives twice, yet the checks below still expect one event and four
        // alarms.
        fcm(clip(11, evento, 15, hora(8, 30), hora(10, 15)), null);

        // Waits until no delivery confirmation is pending before reading set_entregue.
        aguarda(() -> db().listParaConfirmacaoEntrega().isEmpty());
        JSONObject entregue = servidor.getComandos("set_entregue").get(0);
        assertEquals(11, entregue.getLong("clip"));
        assertEquals(5, entregue.getLong("envio"));
        assertEquals("Reunião", db().getClipRecebido(11).getGrupoNome());
        List<Long> horarios = horarios();
        // With 15 four alarms are expected: a week before, the day before, on the day and one hour
        // before.
        assertEquals(4, horarios.size());
        assertEquals(1, agenda.eventos.size());
        assertEquals(evento, (long) agenda.eventos.get(0).getAsLong(CalendarContract.Events.DTSTART));
        assertEquals("Reunião", agenda.eventos.get(0).getAsString(CalendarContract.Events.TITLE));
        // Each calendar reminder is given in minutes before the event and must match an alarm; the
        // hour-before alarm gives 60.
        assertEquals(horarios.stream().map(h -> (evento - h) / 60000).collect(Collectors.toSet()),
                agenda.lembretes.stream().map(v -> (long) v.getAsInteger(CalendarContract.Reminders.MINUTES)).collect(Collectors.toSet()));

        Map<String, String> aviso = new HashMap<>();
        aviso.put("dest", "EVENTOS");
        aviso.put("grupo.id", "9");
        fcm(aviso, new RemoteMessage.Notification("clip11", "Escola", "Novo evento"));
        Notification notificacao = notificacoes().getNotification("clip11", 0);
        assertEquals("Novo evento", texto(notificacao));
        Intent destino = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), destino.getComponent().getClassName());
        // The message data is carried on the intent that opens MainActivity.
        assertEquals("EVENTOS", destino.getStringExtra("dest"));
        assertEquals("9", destino.getStringExtra("grupo.id"));

        fcm(exclusao(11), null);
        // Deleting keeps the clip with status EXCLUIDO and undoes its alarms, notification and
        // calendar event.
        assertEquals(ClipStatus.EXCLUIDO, db().getClipRecebido(11).getStatus());
        assertTrue(horarios().isEmpty());
        assertNull(notificacoes().getNotification("clip11", 0));
        assertEquals(List.of(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 41)), agenda.excluidos);
    }

    @Test
    public void novoTokenVaiAoServidorMesmoDepoisDeFalha() throws Exception {
        autentica(0);
        servidor.falhaProximos(1);
        Robolectric.buildService(EvneDorFirebaseMessagingService.class).create().get().onNewToken("tok-novo");
        JSONObject token = servidor.aguardaComando("token_refresh", 1, 10000);
        assertEquals("tok-novo", token.getString("firebase_token"));
        // The failed post plus the retry make two.
        assertEquals(2, postsCmd());
    }

    @Test
    public void lembretesDoEventoNotificamNaHora() throws Exception {
        long evento = sabado();
        fcm(clip(21, evento, 15, hora(8, 30), hora(10, 15)), null);
        // The two Saturdays (a week before, and the day itself) use the horario_fim time and the
        // Friday before uses horario_semana; the last alarm is one hour before.
        long[] quando = {em(evento, -7, 10, 15), em(evento, -1, 8, 30), em(evento, 0, 10, 15), evento - HORA};
        int[] textos = {R.string.evento_lembrete_mensagem_uma_semana, R.string.evento_lembrete_mensagem_um_dia,
                R.string.evento_lembrete_mensagem_no_dia, R.string.evento_lembrete_mensagem_uma_hora};
        for (int i = 0; i < quando.length; i++) {
            // Alarms are fired one by one; the next one due must be the next expected time.
            ShadowAlarmManager.ScheduledAlarm alarme = alarmes().getNextScheduledAlarm();
            assertEquals(quando[i], alarme.triggerAtTime);
            alarme.operation.send();
            processaLooper();
            // Every reminder uses tag clip21 and id 0, so each replaces the previous notification.
            assertEquals(app.getString(textos[i], "Reunião", new Date(evento)), texto(notificacoes().getNotification("clip21", 0)));
        }
        assertNull(alarmes().peekNextScheduledAlarm());
    }

    @Test
    public void regrasDosLembretes() {
        long evento = sabado();
        Map<String, String> passado = clip(1, System.currentTimeMillis() - HORA, 15, hora(8, 0), hora(8, 0));
        Map<String, String> lembrete = clip(2, evento, 15, hora(8, 0), hora(8, 0));
        lembrete.put("clip.lembrete", "true");
        Map<String, String> naoEvento = clip(3, evento, 15, hora(8, 0), hora(8, 0));
        naoEvento.put("clip.cabecalho_evento", "false");
        fcm(passado, null);
        fcm(lembrete, null);
        fcm(naoEvento, null);
        // A past event, a clip marked as a reminder and a clip without an event header schedule
        // nothing.
        assertTrue(horarios().isEmpty());

        // sem horário, só o lembrete de uma hora antes
        fcm(clip(4, evento, 15, "0", "0"), null);
        // no dia às 19:00 coincide com uma hora antes; a semana anterior já passou
        long depoisDeAmanha = em(System.currentTimeMillis(), 2, 20, 0);
        fcm(clip(5, depoisDeAmanha, 13, hora(19, 0), hora(19, 0)), null);
        // Clip 5's alarm comes first because its event is sooner; clip 4 keeps only its
        // hour-before alarm.
        assertEquals(List.of(depoisDeAmanha - HORA, evento - HORA), horarios());

        fcm(exclusao(5), null);
        // Deleting clip 5 cancels only its own alarms.
        assertEquals(List.of(evento - HORA), horarios());
    }

    @Test
    public void confirmacaoDeEntregaReenviadaPeloServico() throws Exception {
        autentica(0);
        servidor.falhaProximos(3);
        fcm(clip(31, sabado(), 0, "0", "0"), null);
        // All three posts fail, so the confirmation stays pending.
        aguarda(() -> postsCmd() == 3);
        assertEquals(1, db().listParaConfirmacaoEntrega().size());

        // Starting the service sends the pending confirmation again.
        ServiceController<MessageService> servico = servico(null, "START");
        aguarda(() -> db().listParaConfirmacaoEntrega().isEmpty());
        assertEquals(31, servidor.getComandos("set_entregue").get(0).getLong("clip"));

        // chegou sem token: o comando 7 acorda o serviço, que envia
        preferencias().edit().remove("access_token").commit();
        fcm(clip(32, sabado(), 0, "0", "0"), null);
        // Authenticated again before the broadcast, so the resend has a token.
        autentica(0);
        app.sendBroadcast(new Intent(EvneDorUtils.getBroadcastServiceCommand(app)).putExtra("cmd", 7));
        aguarda(() -> db().listParaConfirmacaoEntrega().isEmpty());
        assertEquals(32, servidor.getComandos("set_entregue").get(1).getLong("clip"));
        servico.destroy();
    }

    @Test
    public void servicoIniciaReiniciaEPara() {
        autentica(2);
        ServiceController<MessageService> servico = servico(null, "START");
        // START registers one receiver, shows the permanent notification and opens MainActivity.
        assertEquals(1, receptoresDeComando());
        Notification permanente = notificacoes().getNotification(0);
        assertEquals(app.getString(R.string.estou_chegando), texto(permanente));
        assertEquals(MainActivity.class.getName(), abre(permanente));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        servico(servico, "CHECK_START");
        // CHECK_START on a running service registers nothing new and opens no activity.
        assertEquals(1, receptoresDeComando());
        assertNull(shadowOf(app).getNextStartedActivity());

        // RESTART keeps a single receiver but opens MainActivity again.
        servico(servico, "RESTART");
        assertEquals(1, receptoresDeComando());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        servico(servico, "STOP");
        // STOP unregisters the receiver and the service stops itself.
        assertEquals(0, receptoresDeComando());
        assertTrue(shadowOf(servico.get()).isStoppedBySelf());
    }

    @Test
    public void bootEAtualizacaoRenovamTokenEMostramNotificacao() throws Exception {
        // The token is read first; both refreshes must send this same one.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        autentica(1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        processaLooper();
        assertEquals(token, servidor.aguardaComando("token_refresh", 1, 10000).getString("firebase_token"));
        assertEquals(app.getString(R.string.app_catraca), texto(notificacoes().getNotification(0)));
        assertEquals(CatracaActivity.class.getName(), abre(notificacoes().getNotification(0)));

        // With autentica(1) the notification opens CatracaActivity; with autentica(2) it opens
        // MainActivity.
        autentica(2);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        processaLooper();
        assertEquals(token, servidor.aguardaComando("token_refresh", 2, 10000).getString("firebase_token"));
        assertEquals(app.getString(R.string.estou_chegando), texto(notificacoes().getNotification(0)));
        assertEquals(MainActivity.class.getName(), abre(notificacoes().getNotification(0)));
    }
}
