package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import evnedor.android.EvneDorTeste;
import evnedor.android.R;
import evnedor.android.camera.CameraSourcePreview;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.MessageService;
import evnedor.core.enums.ClipEntradaSaida;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the turnstile screen and the QR reader against the Robolectric camera shadow and the fake
 * server. The preview frames are built by hand, so the camera, decoder and database are all
 * exercised.
 */
public class CatracaActivityTest extends EvneDorTeste {

    /** sem barcode_formats (0: todos os formatos) */
    private static final String APROXIME = "Aproxime o código de barras ou QR Code da carteirinha";

    private ActivityController<CatracaActivity> catraca;
    private ServiceController<MessageService> servico;

    @Before
    public void registraCameras() {
        // Cleared first so every test sees exactly two cameras: id 0 faces back and id 1 faces
        // front. The facing-switch test depends on id 1 being the front one.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 0;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @After
    public void encerra() {
        // Some tests never build the turnstile or the service, so both fields can still be null
        // here.
        if (catraca != null) {
            catraca.pause().stop().destroy();
        }
        if (servico != null) {
            servico.destroy();
        }
    }

    private void cameraDisponivel() {
        // Both the feature and the permission are set. The no-camera test turns the feature off
        // instead, to get the warning dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A câmera aberta pela tela mostra o código (QR ou Code 128) num quadro NV21 */
    private static void mostra(Activity activity, String codigo, boolean qr) throws Exception {
        CameraSourcePreview preview = activity.findViewById(R.id.preview_view);
        // Reached by reflection through the fields "cameraSource" and "camera", so renaming either
        // field in the preview breaks every reading test.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "cameraSource"), "camera");
        Camera.Size tamanho = camera.getParameters().getPreviewSize();
        // The QR matrix is 240x240 and the Code 128 matrix is 400x120. A preview smaller than that
        // gives a negative offset below and clips the code.
        BitMatrix codigoMatriz = qr ? new QRCodeWriter().encode(codigo, BarcodeFormat.QR_CODE, 240, 240)
                : new Code128Writer().encode(codigo, BarcodeFormat.CODE_128, 400, 120);
        // The code is centred in the frame. For example, a 640x480 preview with the 240x240 QR
        // gives x0 = 200 and y0 = 120.
        int w = tamanho.width, h = tamanho.height, x0 = (w - codigoMatriz.getWidth()) / 2, y0 = (h - codigoMatriz.getHeight()) / 2;
        // An NV21 frame is w*h luma bytes followed by w*h/2 interleaved chroma bytes. For 640x480
        // that is 307200 + 153600 = 460800 bytes.
        byte[] quadro = new byte[w * h * 3 / 2];
        // A value of 128 leaves the chroma neutral. The loop below only overwrites the luma plane,
        // so the frame stays grey.
        Arrays.fill(quadro, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int mx = x - x0, my = y - y0;
                boolean escuro = mx >= 0 && my >= 0 && mx < codigoMatriz.getWidth() && my < codigoMatriz.getHeight() && codigoMatriz.get(mx, my);
                // Dark modules get luma 0x10 and everything else gets 0xE0, giving the decoder
                // strong contrast.
                quadro[y * w + x] = (byte) (escuro ? 0x10 : 0xE0);
            }
        }
        shadowOf(camera).invokePreviewCallback(quadro);
        // The decode result is posted back to the main looper, so it must be drained before the
        // caller checks the text.
        processaLooper();
    }

    private static String texto(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvNomeAluno)).getText().toString();
    }

    private static void aguardaTexto(Activity activity, String esperado) {
        aguarda(() -> esperado.equals(texto(activity)));
    }

    private CatracaActivity iniciaCatraca(String config) {
        // The same config goes to both the preferences and the fake server, so the screen starts
        // with it whichever source it reads.
        autentica(1);
        preferencias().edit().putString("catraca_config", config).commit();
        servidor.setConfigCatraca(config);
        catraca = Robolectric.buildActivity(CatracaActivity.class).setup();
        return catraca.get();
    }

    private void alunos(Aluno... alunos) {
        DatabaseHandler.getInstance(app).sincAlunos(Arrays.asList(alunos));
    }

    private long registros() {
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        synchronized (db) {
            // Counts the Registros rows directly while holding the handler instance's monitor.
            return android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "Registros");
        }
    }

    // ---- leitor de QR code para a página ----

    @Test
    public void leQRCodeParaAPagina() throws Exception {
        cameraDisponivel();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.doLeQRCode(256, 0, true);
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LeitorQRCodeActivity.class.getName(), pedido.intent.getComponent().getClassName());

        LeitorQRCodeActivity leitor = Robolectric.buildActivity(LeitorQRCodeActivity.class, pedido.intent).setup().get();
        mostra(leitor, "it's 1 & 2", true);
        assertTrue(leitor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(leitor).getResultCode());

        main.onActivityResult(pedido.requestCode, Activity.RESULT_OK, shadowOf(leitor).getResultIntent());
        processaLooper();
        WebView web = main.findViewById(R.id.webView);
        // The text comes back form-encoded: the apostrophe becomes %27, spaces become + and &
        // becomes %26.
        assertEquals("onQRCodeLido('it%27s+1+%26+2', 256, 7);", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void semCameraVoltarETrocaDeCameraGuardada() {
        // With no camera feature, only the warning dialog appears and no reader activity is
        // started.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.doLeQRCode(0, 2, false);
        processaLooper();
        assertEquals("Este recurso requer uma câmera.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        cameraDisponivel();
        main.doLeQRCode(0, 2, false);
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        LeitorQRCodeActivity leitor = Robolectric.buildActivity(LeitorQRCodeActivity.class, pedido.intent).setup().get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ToggleButton troca = leitor.findViewById(R.id.facing_switch);
        assertEquals(View.VISIBLE, troca.getVisibility());
        // Switching opens camera 1 and stores its facing under "last_camera", which the next
        // reader reuses.
        troca.setChecked(true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, preferencias().getInt("last_camera", -1));

        leitor.onBackPressed();
        assertTrue(leitor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(leitor).getResultCode());
        main.onActivityResult(pedido.requestCode, Activity.RESULT_CANCELED, null);
        processaLooper();
        assertEquals("onLeituraQRCodeCancelada();", shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript());

        // a próxima leitura abre a última câmera escolhida
        main.doLeQRCode(0, 2, false);
        Robolectric.buildActivity(LeitorQRCodeActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    // ---- catraca ----

    @Test
    public void catracaRegistraEntradaESaidaDosAlunosSincronizados() throws Exception {
        autentica(1);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        cameraDisponivel();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 16x16 JPEG, so the cached file can be compared byte for byte.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] foto = jpeg.toByteArray();
        servidor.adicionaAluno(1, "Ana Souza", "C-1", "f1");
        servidor.adicionaFoto("f1", foto);
        // Short delays (1500 ms hide, 500 ms between readings of the same card) keep the waits
        // below within their limits.
        servidor.setConfigCatraca("{\"catraca_hide_delay\":1500,\"catraca_leitura_dupla_delay\":500}");

        servico = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        Notification notificacao = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Catraca ativa", notificacao.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CatracaActivity.class.getName(), shadowOf(notificacao.contentIntent).getSavedIntent().getComponent().getClassName());
        File arquivo = new File(app.getCacheDir(), "f1.jpg");
        // The photo download is asynchronous; wait until the cache file reaches the full length
        // before comparing.
        aguarda(() -> arquivo.length() == foto.length);
        assertArrayEquals(foto, java.nio.file.Files.readAllBytes(arquivo.toPath()));

        // o serviço abre a principal, que depois do login abre a catraca
        Intent principal = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, principal).setup().get();
        Intent intentCatraca = shadowOf(main).getNextStartedActivity();
        assertEquals(CatracaActivity.class.getName(), intentCatraca.getComponent().getClassName());
        catraca = Robolectric.buildActivity(CatracaActivity.class, intentCatraca).setup();
        CatracaActivity activity = catraca.get();
        // The server config arrives after the screen opens, so wait until its hide delay of 1500
        // is applied.
        aguarda(() -> ((JsonObject) ReflectionHelpers.getField(activity, "config")).getAsInt("catraca_hide_delay", 0) == 1500);
        assertEquals(APROXIME, texto(activity));

        mostra(activity, "C-1", true);
        aguardaTexto(activity, "Entrada de\nAna Souza");
        assertTrue(((ImageView) activity.findViewById(R.id.ivFotoAluno)).getDrawable() instanceof BitmapDrawable);
        JSONObject entrada = servidor.aguardaComando("registro_frequencia", 1, 15000);
        assertEquals(1, entrada.getLong("aluno"));
        assertEquals(ClipEntradaSaida.ENTRADA.ordinal(), entrada.getInt("sentido"));
        aguardaTexto(activity, APROXIME);

        mostra(activity, "C-1", true);
        aguardaTexto(activity, "Saída de\nAna Souza");
        // a entrada foi marcada enviada: só a saída segue
        JSONObject saida = servidor.aguardaComando("registro_frequencia", 2, 15000);
        assertEquals(ClipEntradaSaida.SAIDA.ordinal(), saida.getInt("sentido"));
    }

    @Test
    public void leituraRepetidaNoIntervaloECarteirinhaDesconhecida() throws Exception {
        cameraDisponivel();
        alunos(new Aluno(1, "Ana Souza", "C-1", null), new Aluno(2, "Bia Lima", "C-2", null));
        // No double-read delay is set here, so the screen's own default interval applies to the
        // repeated read.
        CatracaActivity activity = iniciaCatraca("{\"catraca_hide_delay\":1500}");

        mostra(activity, "C-1", true);
        aguardaTexto(activity, "Entrada de\nAna Souza");
        aguardaTexto(activity, APROXIME);
        mostra(activity, "C-1", true);
        aguardaTexto(activity, "Entrada de Ana Souza já registrada");
        // The repeated read inside the interval is rejected without adding a row.
        assertEquals(1, registros());

        // outra carteirinha não espera o intervalo
        mostra(activity, "C-2", true);
        aguardaTexto(activity, "Entrada de\nBia Lima");
        mostra(activity, "X-9", true);
        aguardaTexto(activity, "Carteirinha não encontrada");
        // The unknown card adds no row, so only one row per student is counted.
        assertEquals(2, registros());
    }

    @Test
    public void entradaESaidaAlternamNoDiaENovoDiaComecaPelaEntrada() {
        alunos(new Aluno(1, "Ana Souza", "C-1", null), new Aluno(2, "Bia Lima", "C-2", null));
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        synchronized (db) {
            // A record for student 2 dated exactly one day earlier (24*3600*1000 = 86,400,000 ms).
            db.getWritableDatabase().execSQL("insert into Registros (Aluno, Data, Sentido, Status) values (2, ?, 0, 1)",
                    new Object[]{System.currentTimeMillis() - 24 * 3600 * 1000L});
        }
        // Yesterday's record does not count, so today's sequence for C-2 starts at ENTRADA and
        // then alternates.
        assertEquals(ClipEntradaSaida.ENTRADA, db.insertRegistro("C-2").getRegistro().getSentido());
        assertEquals(ClipEntradaSaida.SAIDA, db.insertRegistro("C-2").getRegistro().getSentido());
        assertEquals(ClipEntradaSaida.ENTRADA, db.insertRegistro("C-2").getRegistro().getSentido());
        assertEquals(ClipEntradaSaida.ENTRADA, db.insertRegistro("C-1").getRegistro().getSentido());
        // An unknown card yields null rather than a record.
        assertNull(db.insertRegistro("X-9"));
    }

    @Test
    public void sincronizacaoInsereAtualizaERemoveAlunos() {
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        db.sincAlunos(Arrays.asList(new Aluno(1001, "Ana Souza", "C-1", "f1"), new Aluno(1002, "Bia Lima", "C-2", null)));
        // The second sync removes 1001, moves 1002 to the new name and card C-22, and adds 1003.
        // Cards that are gone return null.
        db.sincAlunos(Arrays.asList(new Aluno(1002, "Beatriz Lima", "C-22", "f2"), new Aluno(1003, "Caio Reis", "C-3", null)));
        assertNull(db.insertRegistro("C-1"));
        assertNull(db.insertRegistro("C-2"));
        assertEquals("Beatriz Lima", db.insertRegistro("C-22").getAluno().getNome());
        assertEquals(1003, db.insertRegistro("C-3").getAluno().getId());
        // Only f2 remains, because 1001 was removed and 1003 has no photo.
        assertEquals(Collections.singletonList("f2"), db.listFotosAlunos());
    }

    @Test
    public void mensagemDeLeituraConformeOsFormatos() throws Exception {
        cameraDisponivel();
        alunos(new Aluno(1, "Ana Souza", "C-1", null));
        // 256 gives the QR-only prompt, 257 (256 plus 1) gives the combined prompt, and 1 gives
        // the barcode-only prompt.
        assertEquals("Aproxime o QR Code da carteirinha", texto(iniciaCatraca("{\"barcode_formats\":256}")));
        // Each call replaces the controller, and @After only destroys the last one, so earlier
        // screens are torn down here.
        catraca.pause().stop().destroy();
        assertEquals(APROXIME, texto(iniciaCatraca("{\"barcode_formats\":257}")));
        catraca.pause().stop().destroy();
        CatracaActivity activity = iniciaCatraca("{\"barcode_formats\":1}");
        assertEquals("Aproxime o código de barras da carteirinha", texto(activity));
        // Reads a Code 128 frame, the only format config 1 accepts.
        mostra(activity, "C-1", false);
        aguardaTexto(activity, "Entrada de\nAna Souza");
    }
}
