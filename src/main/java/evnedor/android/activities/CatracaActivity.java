/*
 * Runs a portrait, always-on turnstile screen that reads student cards through the camera with ML
 * Kit barcode scanning, records each read in the local database and shows the student's name,
 * direction and photo. Scanner results arrive in BarcodeScannerProcessor, which hands the trimmed
 * code to a new thread. That thread goes through the duplicate check, the database insert and the
 * avatar load, and then posts a UI update with runOnUiThread. The read state (last card, last read
 * time, whether a result is on screen) is shared between those threads and the periodic HideThread
 * under lockLastLeitura, and HideThread restores the prompt once the hide delay has passed.
 * Settings come from a JSON config read from preferences on create and replaced by a background
 * server fetch.
 */
package evnedor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import evnedor.android.R;
import evnedor.android.camera.CameraSource;
import evnedor.android.camera.CameraSourcePreview;
import evnedor.android.camera.GraphicOverlay;
import evnedor.android.camera.VisionProcessorBase;
import evnedor.android.camera.barcodescanner.BarcodeGraphic;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.data.Registro;
import evnedor.android.data.RegistroWithAluno;
import evnedor.android.service.AlunosSincThread;
import evnedor.android.service.EvneDorClient;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.FontUtils;
import evnedor.android.utils.ImageUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipEntradaSaida;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class CatracaActivity extends EvneDorActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Sentinel camera_source value meaning the user picks the camera with the toggle; it differs
     * from the Camera.CameraInfo front and back constants, and the choice is kept in the
     * "last_camera" preference.
     */
    public static final int CAMERA_FACING_MANUAL = 2;
    private static final String TAG = "CatracaActivity";
    private static final int PERMISSION_REQUEST_STORAGE = 0;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private CameraSource cameraSource = null;
    private ToggleButton facingSwitch;
    private ImageView ivFotoAluno;
    /**
     * Avatar of the last shown student; mostrarSaidaDuplicada reuses it, falling back to the
     * default avatar when null.
     */
    private Bitmap lastAvatar;
    private String lastCarteirinha;
    /**
     * Student and direction of the last successful record, used to word the already-registered
     * message.
     */
    private Aluno lastAluno;
    private ClipEntradaSaida lastSentido;
    private TextView tvNomeAluno;
    /**
     * Time in ms of the last shown result; HideThread measures the hide delay from it and
     * registraCarteirinhaOnThread measures the duplicate window from it.
     */
    private long lastLeitura;
    /**
     * Guards lastCarteirinha, lastLeitura, mostrandoAluno and the last-student fields between the
     * reading threads and HideThread.
     */
    private final Object lockLastLeitura = new Object();
    /**
     * Replaced as a whole by LoadConfigThread on an executor thread, while the getters read it
     * from other threads.
     */
    private JsonObject config;
    /**
     * True while a read result is on screen; HideThread clears it and restores the prompt, and
     * while it is set mostrarSaidaDuplicada does nothing.
     */
    private boolean mostrandoAluno;
    private String mensagemLeitura;
    /**
     * Two threads: one runs HideThread every second, the other the one-off config fetch; shut down
     * in onDestroy.
     */
    ScheduledExecutorService delayedExecutor = Executors.newScheduledThreadPool(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // para poder carregar vetores em outras versoes do android
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.catraca);

        ivFotoAluno = findViewById(R.id.ivFotoAluno);
        tvNomeAluno = findViewById(R.id.tvNomeAluno);

        preview = findViewById(R.id.preview_view);
        graphicOverlay = findViewById(R.id.graphic_overlay);
        facingSwitch = findViewById(R.id.facing_switch);
        facingSwitch.setOnCheckedChangeListener(this);
        facingSwitch.setVisibility(View.GONE);

        tvNomeAluno.setTypeface(FontUtils.getNunitoRegular(this));

        // Must precede loadMensagemLeitura and hideAluno, which read barcode_formats from the
        // config.
        config = loadConfig();
        loadMensagemLeitura();
        hideAluno();

        // First run after 1 s, then 1 s after each run ends, so a result disappears between the
        // hide delay and about one second after it.
        delayedExecutor.scheduleWithFixedDelay(new HideThread(), 1, 1, TimeUnit.SECONDS);
        delayedExecutor.submit(new LoadConfigThread());

        CompatibilityUtils.setKeepScreenActive(this, true);
        CompatibilityUtils.setRequestedOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without camera and storage permission the source is created later from
        // onRequestPermissionsResult.
        if (checkPermissions()) {
            createCameraSource();
        }
    }

    /**
     * Picks the prompt from the configured ML Kit format mask: exactly FORMAT_QR_CODE gives the QR
     * prompt, a mask other than FORMAT_ALL_FORMATS without the QR bit gives the barcode prompt,
     * and anything else gives the combined prompt. For example, QR plus CODE_128 still has the QR
     * bit set and gets the combined text.
     */
    private void loadMensagemLeitura() {
        int barcodeFormats = getBarcodeFormats();
        if (barcodeFormats == Barcode.FORMAT_QR_CODE) {
            mensagemLeitura = getString(R.string.aproxime_qrcode);
        } else {
            if (barcodeFormats != Barcode.FORMAT_ALL_FORMATS && (barcodeFormats & Barcode.FORMAT_QR_CODE) == 0)
                mensagemLeitura = getString(R.string.aproxime_codigo_barras);
            else
                mensagemLeitura = getString(R.string.aproxime_codigo_barras_ou_qrcode);
        }
    }

    /**
     * Resets the screen to the reading prompt with the default avatar and text color.
     */
    private void hideAluno() {
        mostrarMensagem(mensagemLeitura);
    }

    /**
     * Called from onCreate, onResume and the permission callback; an existing source is kept, but
     * a fresh scanner processor is installed each time, so config fetched since the last call
     * takes effect here.
     */
    private void createCameraSource() {
        try {
            // If there's no existing cameraSource, create one.
            if (cameraSource == null) {
                cameraSource = new CameraSource(this, graphicOverlay);
            }

            int barcodeFormats = getBarcodeFormats();
            int cameraFacing = getCameraFacing();
            boolean autoZoom = getCameraAutoZoom();

            // In manual mode the last camera chosen with the toggle is used, or the back camera if
            // none was saved.
            if (cameraFacing == CAMERA_FACING_MANUAL) {
                cameraFacing = preferences.getInt("last_camera", Camera.CameraInfo.CAMERA_FACING_BACK);
            }

            cameraSource.setMachineLearningFrameProcessor(new BarcodeScannerProcessor(this, barcodeFormats, autoZoom));
            cameraSource.setFacing(cameraFacing);

            // Replaces any earlier camera failure message with the prompt.
            hideAluno();
        } catch (Throwable e) {
            Timber.tag(TAG).e(e, "Falha inicializando camera");
            mostrarMensagem(getString(R.string.falha_acesso_camera));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private boolean getCameraAutoZoom() {
        return config.getAsBoolean("camera_auto_zoom", true);
    }

    private int getBarcodeFormats() {
        return config.getAsInt("barcode_formats", 0);
    }

    private int getCameraFacing() {
        return config.getAsInt("camera_source", CAMERA_FACING_MANUAL);
    }

    private int getCatracaHideDelay() {
        // Default 2000 ms.
        return config.getAsInt("catraca_hide_delay", 2 * 1000);
    }

    private int getCatracaLeituraDuplaDelay() {
        // Default 60000 ms; a repeat read of the same card within this window is shown as already
        // registered instead of being inserted again.
        return config.getAsInt("catraca_leitura_dupla_delay", 60 * 1000);
    }

    /**
     * Does nothing if creation or an earlier start failed; the toggle is shown only when the
     * camera is chosen manually.
     */
    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);

                if (getCameraFacing() == CAMERA_FACING_MANUAL)
                    facingSwitch.setVisibility(View.VISIBLE);
                else
                    facingSwitch.setVisibility(View.GONE);

            } catch (Throwable e) {
                Timber.tag(TAG).e(e, "Falha inicializando camera");
                facingSwitch.setVisibility(View.GONE);
                // Nulling the source makes the next createCameraSource build a new one instead of
                // reusing the failed instance.
                cameraSource.release();
                cameraSource = null;
                mostrarMensagem(getString(R.string.falha_acesso_camera));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private boolean checkPermissions() {
        return CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this), PERMISSION_REQUEST_STORAGE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview stops here; the source is released in onDestroy.
        preview.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt and restarted on every resume because onPause stopped the preview.
        if (checkPermissions()) {
            createCameraSource();
            startCameraSource();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }

        CompatibilityUtils.setKeepScreenActive(this, false);

        delayedExecutor.shutdown();
    }

    /**
     * Synchronized on the activity, so reads spawned on separate threads are handled one at a
     * time, including the database insert and any photo download. Example: card A is shown at t=0
     * and read again at t=30000; 30000 < 60000, so the duplicate message is shown and lastLeitura
     * becomes 30000. A read at t=70000 is then still a duplicate, because 40000 < 60000.
     */
    private synchronized void registraCarteirinhaOnThread(String carteirinha) {
        if (StringUtils.isNotBlank(carteirinha)) {
            if (lastCarteirinha != null && StringUtils.equals(lastCarteirinha, carteirinha)) {
                if ((System.currentTimeMillis() - lastLeitura) < getCatracaLeituraDuplaDelay()) {
                    mostrarSaidaDuplicada();
                    return;
                }
            }

            registraCarteirinha(carteirinha);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Android delivers empty arrays when the permission request is interrupted, so nothing is
        // decided then.
        if (permissions.length == 0) {
            return;
        }

        boolean allPermissionsGranted = true;
        // Every result must be PERMISSION_GRANTED; a single denial leads to the failure message.
        for (int grantResult : grantResults) {
            allPermissionsGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }

        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            if (allPermissionsGranted) {
                createCameraSource();
                startCameraSource();
            } else {
                mostrarMensagem(getString(R.string.falha_acesso_camera));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // botão voltar desabilitado nesta tela
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked selects the front camera and unchecked the back camera; the choice is saved for
        // the next manual start.
        if (cameraSource != null) {
            if (isChecked) {
                setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
        }

        // The preview is restarted so the new facing takes effect.
        preview.stop();
        startCameraSource();
    }

    private void setCameraFacing(int facing) {
        cameraSource.setFacing(facing);
        preferences.edit().putInt("last_camera", facing).apply();
    }

    /**
     * Declared as an inner class so the zoom callback can reach the activity's current
     * cameraSource.
     */
    class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

        private final BarcodeScanner barcodeScanner;

        public BarcodeScannerProcessor(Context context, int barcodeFormats, boolean autoZoom) {
            super(context);

            BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder().setBarcodeFormats(barcodeFormats);

            if (autoZoom) {
                // ML Kit calls back with a suggested zoom level; the lambda reads cameraSource
                // when it is called, not when the processor is built.
                builder.setZoomSuggestionOptions(new ZoomSuggestionOptions.Builder(zoomLevel -> cameraSource.setZoom(zoomLevel)).build());
            }

            barcodeScanner = BarcodeScanning.getClient(builder.build());
        }

        @Override
        public void stop() {
            super.stop();
            // Closes the ML Kit client after the base class has stopped.
            barcodeScanner.close();
        }

        @Override
        protected Task<List<Barcode>> detectInImage(InputImage image) {
            return barcodeScanner.process(image);
        }

        @Override
        protected void onSuccess(List<Barcode> barcodes, GraphicOverlay graphicOverlay) {
            // Only the first code detected in a frame is used.
            if (barcodes.isEmpty()) {
                return;
            }

            Barcode barcode = barcodes.get(0);
            graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));

            // Database and network work is moved off the detection callback; each result gets its
            // own thread, and registraCarteirinhaOnThread serializes those threads.
            new Thread(() -> registraCarteirinhaOnThread(StringUtils.trim(barcode.getRawValue()))).start();
        }

        @Override
        protected void onFailure(Exception e) {
            Timber.tag(TAG).e(e, "Barcode detection failed");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void registraCarteirinha(String carteirinha) {
        try {
            RegistroWithAluno registroWithAluno = DatabaseHandler.getInstance(this).insertRegistro(carteirinha);

            if (registroWithAluno == null) {
                // carteirinha não encontrada
                mostrarCarteirinhaNaoEncontrada();
                return;
            }

            // Sent only after a card matched, and before the result is drawn.
            broadcastWakeUpDatabaseThreadReceived(this);
            mostrarAluno(registroWithAluno.getRegistro(), registroWithAluno.getAluno(), carteirinha);
        } catch (Throwable e) {
            // Failures are logged and reported; the screen keeps whatever it showed before.
            Timber.tag(TAG).e(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Card and time are stored under the lock first, so the duplicate check and the hide delay
     * count from this read. With a null registro the student was found but no record was made:
     * only the name is shown, in the danger color, and the remembered student and direction keep
     * their earlier values.
     */
    private void mostrarAluno(Registro registro, Aluno aluno, String carteirinha) {
        Timber.tag(TAG).d("Leitura efetuada: %s", aluno.getNome());

        synchronized (lockLastLeitura) {
            lastCarteirinha = carteirinha;
            lastLeitura = System.currentTimeMillis();
            mostrandoAluno = true;

            // Runs while the lock is held, so HideThread blocks until any photo download finishes.
            loadAvatar(aluno);

            final int color;
            final String texto;
            // The drawable is built on this background thread and only assigned on the UI thread.
            final Drawable drawable = (lastAvatar != null) ? new BitmapDrawable(getResources(), lastAvatar) : CompatibilityUtils.getDrawable(this, R.drawable.avatar);

            if (registro == null) {
                texto = aluno.getNome();
            } else {
                String sentido = ((registro.getSentido() == ClipEntradaSaida.ENTRADA) ? getString(R.string.entrada_de) : getString(R.string.saida_de));
                texto = sentido + "\n" + aluno.getNome();
            }

            if (registro == null) {
                color = ContextCompat.getColor(this, R.color.danger);
            } else {
                color = ContextCompat.getColor(this, R.color.success);

                lastSentido = registro.getSentido();
                lastAluno = aluno;
            }

            runOnUiThread(() -> {
                tvNomeAluno.setTextColor(color);
                tvNomeAluno.setText(texto);
                ivFotoAluno.setImageDrawable(drawable);
            });
        }
    }

    /**
     * Tries the cached file first and then a download; lastAvatar stays null, and so the default
     * avatar is shown, when the student has no photo or both attempts fail.
     */
    private void loadAvatar(Aluno aluno) {
        lastAvatar = null;

        if (aluno.getFoto() != null) {
            // Cache file named after the photo value plus ".jpg" in the app cache directory.
            File cacheFile = new File(getCacheDir(), aluno.getFoto() + ".jpg");

            if (cacheFile.exists()) {
                try {
                    lastAvatar = getAvatar(FileUtils.readFileToByteArray(cacheFile));
                } catch (Throwable e) {
                    Timber.tag(TAG).e(e, "Falha lendo foto do aluno");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            if (lastAvatar == null) {
                try {
                    byte[] bytes = AlunosSincThread.downloadFoto(aluno.getFoto(), (15 * 1000));
                    // The file is written before the avatar is built, so a failed write also
                    // leaves lastAvatar null even though the bytes arrived.
                    FileUtils.writeByteArrayToFile(cacheFile, bytes);
                    lastAvatar = getAvatar(bytes);
                } catch (Throwable e) {
                    Timber.tag(TAG).e(e, "Falha baixando foto do aluno");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Skips while a result is on screen, so repeated frames of the same card do not keep resetting
     * the display; otherwise it restarts the timer, which also pushes the duplicate window
     * forward.
     */
    private void mostrarSaidaDuplicada() {
        synchronized (lockLastLeitura) {
            if (mostrandoAluno) {
                return;
            }

            mostrandoAluno = true;
            lastLeitura = System.currentTimeMillis();

            final String texto;
            final Drawable drawable = (lastAvatar != null) ? new BitmapDrawable(getResources(), lastAvatar) : CompatibilityUtils.getDrawable(this, R.drawable.avatar);

            // Any direction other than ENTRADA, including none yet, uses the exit wording; "Aluno"
            // is used when no student is remembered.
            if (lastSentido == ClipEntradaSaida.ENTRADA) {
                texto = getString(R.string.carteirinha_ja_registrada_entrada, ((lastAluno != null) ? lastAluno.getNome() : "Aluno"));
            } else {
                texto = getString(R.string.carteirinha_ja_registrada_saida, ((lastAluno != null) ? lastAluno.getNome() : "Aluno"));
            }

            runOnUiThread(() -> {
                tvNomeAluno.setTextColor(ContextCompat.getColor(this, R.color.danger));
                tvNomeAluno.setText(texto);
                ivFotoAluno.setImageDrawable(drawable);
            });
        }
    }

    private void mostrarCarteirinhaNaoEncontrada() {
        synchronized (lockLastLeitura) {
            // Clearing lastCarteirinha keeps the duplicate check from matching, so reading the
            // same unknown card again triggers a new lookup.
            lastCarteirinha = null;
            lastLeitura = System.currentTimeMillis();
            mostrandoAluno = true;
            lastAluno = null;
            lastAvatar = null;

            runOnUiThread(() -> {
                tvNomeAluno.setTextColor(ContextCompat.getColor(this, R.color.danger));
                tvNomeAluno.setText(getString(R.string.carteirinha_nao_encontrada));
                ivFotoAluno.setImageResource(R.drawable.avatar);
            });
        }
    }

    /**
     * Neutral text color and default avatar; posted to the UI thread so any thread can call it.
     */
    private void mostrarMensagem(String mensagem) {
        runOnUiThread(() -> {
            tvNomeAluno.setTextColor(ContextCompat.getColor(this, R.color.text));
            tvNomeAluno.setText(mensagem);
            ivFotoAluno.setImageResource(R.drawable.avatar);
        });
    }

    /**
     * Renders the photo bytes into a square bitmap 160 dp per side; at a display density of 2.0
     * that is 320 by 320 pixels.
     */
    private Bitmap getAvatar(byte[] imageOriginal) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, getResources().getDisplayMetrics());
        Bitmap bmOut = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ImageUtils.criarAvatar(imageOriginal, bmOut);
        return bmOut;
    }

    private void broadcastWakeUpDatabaseThreadReceived(Context context) {
        Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        intent.putExtra("cmd", 7);
        context.sendBroadcast(intent);
    }

    /**
     * A missing, blank or unparsable stored config yields an empty object, so every getter falls
     * back to its default.
     */
    private JsonObject loadConfig() {
        String jsonConfig = preferences.getString("catraca_config", null);

        if (StringUtils.isBlank(jsonConfig)) {
            return new JsonObject();
        } else {
            try {
                return JsonParser.parseString(jsonConfig).getAsJsonObject();
            } catch (Throwable e) {
                Timber.tag(TAG).e(e);
                FirebaseCrashlytics.getInstance().recordException(e);
                return new JsonObject();
            }
        }
    }

    /**
     * Runs on the executor every second; the catch keeps the schedule alive, because a scheduled
     * task that throws is never run again.
     */
    class HideThread implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (lockLastLeitura) {
                    // Example: a result shown at t=0 with the default 2000 ms delay survives the
                    // run at t=1000 and is cleared by the first run at or after t=2000.
                    if ((System.currentTimeMillis() - lastLeitura) >= getCatracaHideDelay()) {
                        if (mostrandoAluno) {
                            mostrandoAluno = false;

                            runOnUiThread(CatracaActivity.this::hideAluno);
                        }
                    }
                }
            } catch (Throwable e) {
                Timber.tag(TAG).e(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Fetches the turnstile config from the server once per activity creation and replaces the
     * in-memory object. Only the prompt is refreshed right away; formats, facing and zoom apply at
     * the next createCameraSource, for example on resume.
     */
    private class LoadConfigThread implements Runnable {

        @Override
        public void run() {
            try {
                JsonObject response = EvneDorClient.getInstance().getCatracaConfig(CatracaActivity.this);
                config = response.getAsJsonObject("config");
                loadMensagemLeitura();
            } catch (Throwable e) {
                // On failure the config loaded from preferences stays in use.
                Timber.tag(TAG).e(e, "Falha ao buscar configuração do servidor");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
