package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import evnedor.android.EvneDorTeste;
import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.LocationService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.FontUtils;
import evnedor.android.utils.Portaria;
import evnedor.commons.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the "arriving" screen and LocationService with simulated GPS fixes. It checks what
 * reaches the fake server and what the map shows.
 */
public class ChegadaActivityTest extends EvneDorTeste {

    /** Portão 1 em (-23.55, -46.633) e portão 2 uns 5,5 km ao sul */
    private static final String PORTARIAS = "[{\"id\":1,\"nome\":\"Portão A\",\"latitude\":-23.55,\"longitude\":-46.633},"
            + "{\"id\":2,\"nome\":\"Portão B\",\"latitude\":-23.6,\"longitude\":-46.633}]";

    private ChegadaActivity activity;
    private ServiceController<LocationService> servico;
    private int startId;
    /**
     * Each fix adds one second to this clock, so fix timestamps always increase.
     */
    private long relogio = SystemClock.elapsedRealtimeNanos();

    private LocationManager gps() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /** A página pede "Estou chegando"; Android abre a tela com as permissões e o GPS indicados */
    private void abre(boolean permissoes, boolean gpsLigado) {
        autentica(0);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        if (permissoes) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsLigado);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Chegada id 99 and a near radius of 300 m. The two colours and the "CAMERA" icon are
        // checked against the title bar later.
        main.doEstouChegandoWithPortarias(99, 300, PORTARIAS, "#112233", "#FFEEDD", "CAMERA", true);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(ChegadaActivity.class, intent).setup().get();
        // Runs the screen's global-layout listeners by hand before any fix arrives.
        activity.findViewById(R.id.rlChegada).getViewTreeObserver().dispatchOnGlobalLayout();
        entregaAoServico();
    }

    /** Faz o papel do Android: leva ao LocationService os intents que o app mandou */
    private void entregaAoServico() {
        boolean entregou = true;
        // Repeats until a pass delivers nothing, since handling one intent can start another. The
        // first intent creates the service; later ones reuse it with an increasing startId, as
        // Android does.
        while (entregou) {
            processaLooper();
            entregou = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (LocationService.class.getName().equals(i.getComponent().getClassName())) {
                    servico = servico == null ? Robolectric.buildService(LocationService.class, i).create() : servico.withIntent(i);
                    servico.startCommand(0, ++startId);
                    entregou = true;
                }
            }
        }
    }

    /** O GPS informa uma nova posição */
    private void posicao(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // A 5 m accuracy on every fix, timestamped with the current wall-clock time.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(relogio += 1_000_000_000L);
        shadowOf(gps()).simulateLocation(l);
        entregaAoServico();
    }

    private JSONObject atualizacao(int n) throws InterruptedException {
        JSONObject cmd = servidor.aguardaComando("location_update", n, 5000);
        assertNotNull("location_update " + n, cmd);
        return cmd;
    }

    private static Map<Long, Integer> distancias(JSONObject cmd) throws JSONException {
        Map<Long, Integer> d = new HashMap<>();
        JSONArray portarias = cmd.getJSONArray("portarias");
        for (int i = 0; i < portarias.length(); i++) {
            d.put(portarias.getJSONObject(i).getLong("id"), portarias.getJSONObject(i).getInt("distancia"));
        }
        return d;
    }

    /** A resposta do servidor chegou ao app (o intervalo de 5 s conta dela) */
    private void respostas(int n) {
        // Counts the broadcasts sent with the location-update action, one per server response
        // reaching the app.
        aguarda(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> EvneDorUtils.getBroadcastLocationUpdate(app).equals(i.getAction())).count() >= n);
    }

    private GoogleMap mapa() {
        return ReflectionHelpers.getField(activity, "map");
    }

    private Marker marcador(String nome) {
        // The map shadow's "markers", "title", "snippet", "circles" and "visible" fields are read
        // by reflection, so these names must match it.
        List<Marker> markers = ReflectionHelpers.getField(mapa(), "markers");
        return markers.stream().filter(m -> nome.equals(ReflectionHelpers.getField(m, "title"))).findFirst().get();
    }

    private String snippet(String nome) {
        return ReflectionHelpers.getField(marcador(nome), "snippet");
    }

    private boolean circuloVisivel(double latitude) {
        List<Circle> circles = ReflectionHelpers.getField(mapa(), "circles");
        // Exact == works because the centres come from the same literals as PORTARIAS.
        Circle c = circles.stream().filter(x -> x.getCenter().latitude == latitude).findFirst().get();
        return ReflectionHelpers.getField(c, "visible");
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.tvInfo)).getText().toString();
    }

    @Test
    public void chegaPertoDaPortariaEAvisaOServidor() throws Exception {
        abre(true, true);
        assertNotNull(shadowOf(servico.get()).getLastForegroundNotification());
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(mapa(), "markers")).size());
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(mapa(), "circles")).size());
        assertEquals(activity.getString(R.string.chegadas_info), info());

        // 0.001 degrees of latitude is about 111 m, hence the 100–120 m range for gate A. Gate B
        // is about 5.4 km away.
        posicao(-23.551, -46.633);
        JSONObject cmd = atualizacao(1);
        assertEquals(99, cmd.getLong("chegada"));
        assertFalse(cmd.getBoolean("alerta_acionado"));
        int perto = distancias(cmd).get(1L);
        assertTrue(String.valueOf(perto), perto > 100 && perto < 120);
        assertTrue(distancias(cmd).get(2L) > 5000);
        assertEquals(activity.getString(R.string.chegadas_info_near), info());
        assertEquals(StringUtils.metersToDisplay(perto), snippet("Portão A"));
        // At the near gate the circle hides and the snippet shows the distance. The far gate keeps
        // its circle and has no snippet.
        assertFalse(circuloVisivel(-23.55));
        assertNull(snippet("Portão B"));
        assertTrue(circuloVisivel(-23.6));

        // barra de título com as cores e o ícone da página (ou o substituto, sem a fonte)
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) activity.findViewById(R.id.rlTitle).getBackground()).getColor());
        assertEquals(Color.parseColor("#FFEEDD"), ((TextView) activity.findViewById(R.id.tvInfo)).getCurrentTextColor());
        // "C" is expected when Font Awesome does not load and the default typeface is returned.
        String camera = FontUtils.getFontAwesome(activity) != Typeface.DEFAULT ? "\uf030" : "C";
        assertEquals(camera, ((TextView) activity.findViewById(R.id.btTipoChegada)).getText().toString());

        activity.onBackPressed();
        entregaAoServico();
        JSONObject fim = atualizacao(2);
        // Leaving sends a last update holding a single entry with id 0 and distance -1.
        assertEquals(Map.of(0L, -1), distancias(fim));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(servico.get()).isStoppedBySelf());
    }

    @Test
    public void portariaSerializadaGuardaALocalizacao() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Portaria(1, "Portão A", new LatLng(-23.55, -46.633)));
        }
        Portaria lida = (Portaria) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new LatLng(-23.55, -46.633), lida.getLocation());
        assertEquals("Portão A", lida.getNome());
    }

    @Test
    public void portariaMaisProximaDecideOAviso() throws Exception {
        abre(true, true);
        // Halfway between the gates, about 2.8 km from each, so neither is within 300 m.
        posicao(-23.575, -46.633); // uns 2,8 km de cada
        assertEquals(activity.getString(R.string.chegadas_info), info());
        assertTrue(circuloVisivel(-23.55) && circuloVisivel(-23.6));
        assertNull(snippet("Portão A"));

        // About 167 m from gate B, so B becomes the near gate and A stays far.
        posicao(-23.5985, -46.633); // perto do portão 2
        assertEquals(activity.getString(R.string.chegadas_info_near), info());
        assertFalse(circuloVisivel(-23.6));
        assertTrue(circuloVisivel(-23.55));
        assertNotNull(snippet("Portão B"));
        assertNull(snippet("Portão A"));

        // About 1.1 km from B and 4.4 km from A, so the screen returns to the normal text.
        posicao(-23.59, -46.633); // afasta-se: mais de 300 m dos dois
        assertEquals(activity.getString(R.string.chegadas_info), info());
        assertTrue(circuloVisivel(-23.6));
        assertNull(snippet("Portão B"));
    }

    @Test
    public void servidorRecebeNoMaximoACada5sSalvoAoSair() throws Exception {
        abre(true, true);
        posicao(-23.575, -46.633);
        atualizacao(1);
        respostas(1);

        posicao(-23.56, -46.633);
        // Within 5 s of the previous response, so nothing is sent; the 500 ms wait confirms it.
        assertNull(servidor.aguardaComando("location_update", 2, 500));

        // The interval is real time measured from the response, so the test actually sleeps.
        Thread.sleep(5000);
        posicao(-23.551, -46.633);
        assertTrue(distancias(atualizacao(2)).get(1L) < 120);
        respostas(2);

        // sair força o envio
        activity.onBackPressed();
        assertEquals(Map.of(0L, -1), distancias(atualizacao(3)));
    }

    @Test
    public void botaoDePanicoLigaEDesligaOAlerta() throws Exception {
        abre(true, true);
        View panico = activity.findViewById(R.id.btPanico);
        View cancelar = activity.findViewById(R.id.btCancelarPanico);
        assertEquals(View.VISIBLE, panico.getVisibility());
        assertEquals(View.GONE, cancelar.getVisibility());
        posicao(-23.575, -46.633);
        atualizacao(1);
        respostas(1);

        // a troca do alerta vai ao servidor mesmo antes de 5 s
        panico.performClick();
        entregaAoServico();
        assertTrue(atualizacao(2).getBoolean("alerta_acionado"));
        assertEquals(View.GONE, panico.getVisibility());
        assertEquals(View.VISIBLE, cancelar.getVisibility());

        cancelar.performClick();
        entregaAoServico();
        assertFalse(atualizacao(3).getBoolean("alerta_acionado"));
        assertEquals(View.VISIBLE, panico.getVisibility());
        assertEquals(View.GONE, cancelar.getVisibility());
    }

    @Test
    public void chegadaFinalizadaPeloServidorFechaATela() throws Exception {
        abre(true, true);
        // The fake server marks chegada 99 finished. The next response closes the screen with
        // RESULT_OK and stops the service, and no further update follows.
        servidor.finalizaChegada(99);
        posicao(-23.551, -46.633);
        atualizacao(1);
        aguarda(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        entregaAoServico();
        assertTrue(shadowOf(servico.get()).isStoppedBySelf());
        assertNull(servidor.aguardaComando("location_update", 2, 300));
    }

    @Test
    public void semGpsAvisaOuPedeOAjusteDaLocalizacao() {
        // aparelho sem localização: só o aviso
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FEATURE_LOCATION is not set yet, so only the warning dialog appears and no screen
        // starts.
        main.doEstouChegandoWithPortarias(99, 300, PORTARIAS, "#112233", "#FFEEDD", "CAMERA", true);
        processaLooper();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.gps_requerido), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // GPS desligado: a tela pede o ajuste até voltar com ele ligado
        abre(true, false);
        ShadowActivity.IntentForResult ajuste = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajuste.intent.getAction());

        // o usuário volta sem ligar: pede de novo
        shadowOf(activity).receiveResult(ajuste.intent, Activity.RESULT_CANCELED, null);
        processaLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(ajuste.intent, Activity.RESULT_OK, null);
        entregaAoServico();
        posicao(-23.551, -46.633);
        assertEquals(activity.getString(R.string.chegadas_info_near), info());
    }

    @Test
    public void permissaoRecusadaAvisaEFecha() {
        abre(false, true);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 with both location permissions denied.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        processaLooper();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.liberar_localizacao, AndroidUtils.getApplicationName(activity)),
                shadowOf(dialogo).getMessage().toString());
        // Cancelling the dialog finishes the screen with RESULT_CANCELED.
        dialogo.cancel();
        processaLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
