/*
 * Runs the app's web front end inside one WebView and connects page scripts, exposed as "handler",
 * to native features: file download and viewing, file-chooser uploads, QR reading, SMS code
 * retrieval, link opening and launcher-icon aliases. Login starts in doLogin, which builds a
 * server URL from the stored access token and device data. Notification extras become a relative
 * path passed along as the redirect parameter. WebViewClient callbacks keep the loading,
 * redirecting and inError flags, which decide when stopWait hides the splash or progress dialog
 * and how the app recovers after errors. Clip-change broadcasts queue JavaScript refresh calls
 * that a single-thread scheduler flushes one second later.
 */
package evnedor.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.core.AppVersion;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Constants;
import evnedor.android.core.PhoneInfo;
import evnedor.android.core.ViewFileException;
import evnedor.android.core.ViewFileProgressListener;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.exceptions.OnStatusCodeErrorException;
import evnedor.android.exceptions.WebViewReceivedErrorException;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.ProgressDialog;
import evnedor.android.utils.UploadWebViewUtils;
import evnedor.android.utils.WebViewUtils;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.AppSignatureHelper;
import evnedor.commons.utils.NumberUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.OperationResult;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Single activity that hosts the site. The preferences field and the showDialog, showError and
 * broadcastDownloadAndSaveFile methods used below come from EvneDorActivity. As a
 * DialogInterface.OnCancelListener, cancelling any dialog that uses this activity as its listener
 * finishes the activity through sair().
 */
@SuppressLint("NonConstantResourceId")
public class MainActivity extends EvneDorActivity implements DialogInterface.OnCancelListener {

    private static final String TAG = "MainActivity";
    /**
     * Monitor shared by startWait and stopWait so that checking and replacing firstShow,
     * firstProgress and progress happens as one step.
     */
    private final Object lock = new Object();

    /**
     * Request codes for startActivityForResult. onActivityResult handles only REQUEST_FILE_CHOOSER
     * and REQUEST_LEITOR_QRCODE.
     */
    private static final int REQUEST_FILE_CHOOSER   = 4;
    private static final int REQUEST_CHEGADA        = 3;
    private static final int REQUEST_LEITOR_QRCODE  = 5;

    /**
     * Request codes for permission prompts, dispatched in onRequestPermissionsResult. These go to
     * a different callback from the activity-result codes above, so the value 4 can appear in both
     * groups.
     */
    private static final int REQUEST_BASIC_PERMISSIONS              = 1;
    private static final int PERMISSION_REQUEST_STORAGE_VIEW_FILE   = 2;
    private static final int PERMISSION_REQUEST_FILE_CHOOSER        = 4;

    private WebView web;
    /**
     * Set in onPageStarted and cleared in onPageFinished. A second page start while this is still
     * true marks the navigation as redirecting.
     */
    private boolean loading;
    private boolean redirecting;
    /**
     * Set by onReceivedError for main-frame failures and by onReceivedTitle for the error title.
     * While it is true, onPageFinished keeps the wait screen up.
     */
    private boolean inError;
    /**
     * Stays true until stopWait dismisses the splash dialog. It decides whether startWait shows
     * the splash or the progress dialog, and it makes the back button close the app.
     */
    private boolean firstShow;
    /**
     * Last page from the app's own server that finished loading. Back presses from external pages
     * and host-lookup retries reload this URL.
     */
    private String lastUrl;
    private ProgressDialog progress;
    /**
     * Toggled by onResume and onPause. On Android O and later, onPageFinished starts
     * MessageService only while this is true.
     */
    private boolean isInForeground;

    /**
     * Receivers registered with the activity. onCreate adds three, startSmsRetriever may add a
     * fourth, and onDestroy unregisters every entry.
     */
    private List<EvneDorBroadcastReceiver> receivers;
    private Dialog firstProgress;
    /**
     * Callback from the page's file input. It is held between onShowFileChooser and the chooser
     * result or a permission denial, then set to null so the next chooser starts fresh.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private boolean allowPdf;
    private boolean allowMultiple;
    /**
     * Accept types from the page's file input. showSelectFileUpload scans them for video and PDF
     * and passes them on as EXTRA_MIME_TYPES.
     */
    private String[] types;
    /**
     * File the camera writes a captured photo into. It is saved in the instance state so the
     * chooser result can still find it if the activity is recreated.
     */
    private File tmpPhotoFile;
    private SmsRetrieverBroadcastReceiver smsRetrieverBroadcastReceiver;

    /**
     * Refresh scripts queued by onClipRecebido and drained by EvaluateJavascriptQueueRunnable on
     * the executor thread, so a concurrent queue is used.
     */
    private final Queue<String> updateQueue = new ConcurrentLinkedQueue<>();
    /**
     * One worker thread, so queued flushes never overlap. onDestroy stops it with shutdownNow.
     */
    private final ScheduledExecutorService clipRecebidoExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Flush that is scheduled and may not have run yet. onClipRecebido cancels it when a newer
     * clip arrives, so bursts of clips cause a single flush.
     */
    private ScheduledFuture<?> lastClipRecebido;

    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is set, so onPageStarted touches the window flags only
     * when the state changes.
     */
    private boolean keepScreenOn = false;

    /**
     * Order of setup: WebView settings, the JavaScript bridge and the clients first, then the
     * first login, then the broadcast receivers. The page scripts can only call "handler" once the
     * bridge is added, and the client callbacks drive the wait screen that the login shows.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvneDorUtils.onAppCreate(this);
        setContentView(R.layout.main);

        this.web = findViewById(R.id.webView);

        WebSettings settings = web.getSettings();
        // Scripts must run, both for the site itself and for calls into the "handler" bridge.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false); // Necessário para play de vídeos

        // Page scripts see this activity as window.handler. Only its @JavascriptInterface methods
        // can be called, and the WebView calls them on a background thread, not the UI thread.
        web.addJavascriptInterface(this, "handler");
        web.setWebViewClient(new EvneDorWebViewClient());
        web.setWebChromeClient(new EvneDorWebChromeClient());

        //Cor de background padrão = white
        web.setBackgroundColor(Color.WHITE);
        // Uses the layer type chosen in preferences, if any, before the first page loads.
        applyLayerType();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Keeps the renderer at bound priority; the false argument keeps that priority even
            // while the WebView is not visible.
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, false);
        }

        // While the "clear_cache" preference is true, the cache, including its disk files, is
        // cleared on every create.
        if (this.preferences.getBoolean("clear_cache", false)) {
            web.clearCache(true);
        }

        inError = loading = redirecting = false;
        firstShow = true;

        // A launch without extras does a plain login. With extras, doOpenNotificationFeed returns
        // true only when it did not start a targeted login itself, so doLogin runs exactly once
        // either way.
        Bundle extras = getIntent().getExtras();
        if (extras == null || doOpenNotificationFeed(extras)) {
            doLogin(null);
        }

        // Initial capacity 4 leaves room for the SMS receiver that startSmsRetriever may add
        // later.
        this.receivers = new ArrayList<>(4);
        this.receivers.add(new ClipStateChangeBroadCast());
        this.receivers.add(new LoginBroadcast());
        this.receivers.add(new DownloadAndSaveFileBroadcast());
        for (EvneDorBroadcastReceiver broadcastReceiver : this.receivers) {
            ActivityCompat.registerReceiver(this, broadcastReceiver, broadcastReceiver.getIntentFilter(),
                    ContextCompat.RECEIVER_EXPORTED);
        }
    }

    /**
     * Maps notification extras to one of the doLogin* helpers. It returns false when a targeted
     * login was started and true when the caller should do a plain login: no "dest" key, a null or
     * non-string dest, or an unknown dest. A "grupo.tipo" of EVENTOS wins over whatever dest says.
     * Example: dest "CLIPS_TAXA" calls doLoginClips with exibeTaxas true and returns false.
     */
    private boolean doOpenNotificationFeed(Bundle extras) {
        if (extras.containsKey("dest")) {

            if (extras.containsKey("grupo.tipo") && GrupoTipo.get(NumberUtils.toInt(extras.get("grupo.tipo"))) == GrupoTipo.EVENTOS) {
                doLoginEvento(
                        NumberUtils.toLong(extras.get("escola.id")),
                        NumberUtils.toLong(extras.get("periodo.id")),
                        NumberUtils.toLong(extras.get("grupo.id")),
                        NumberUtils.toLong(extras.get("responsavel.id")),
                        extras.getString("categorias")
                );
                return false;

            } else {
                // Bundle.getString returns null when the value is not a String, and that case
                // falls through to the final return true.
                String dest = extras.getString("dest");
                if (dest != null) {
                    switch (dest) {
                        case "DIARIO":
                            doLoginDiario(
                                    NumberUtils.toLong(extras.get("escola.id")),
                                    NumberUtils.toLong(extras.get("periodo.id")),
                                    NumberUtils.toLong(extras.get("aluno.id")),
                                    NumberUtils.toLong(extras.get("grupo.id")),
                                    NumberUtils.toLong(extras.get("categoria.id")),
                                    NumberUtils.toLong(extras.get("responsavel.id")),
                                    NumberUtils.toInt(extras.get("responsavel.tipo")),
                                    extras.getString("categorias")
                            );
                            break;
                        case "AGENDA":
                            doLoginAgenda(
                                    NumberUtils.toLong(extras.get("escola.id")),
                                    NumberUtils.toLong(extras.get("periodo.id")),
                                    NumberUtils.toLong(extras.get("aluno.id")),
                                    NumberUtils.toLong(extras.get("grupo.id")),
                                    NumberUtils.toLong(extras.get("categoria.id")),
                                    NumberUtils.toLong(extras.get("responsavel.id")),
                                    NumberUtils.toInt(extras.get("responsavel.tipo")),
                                    extras.getString("categorias")
                            );
                            break;
                        case "COLAB_AGENDA":
                            doLoginAgendaColaborador(
                                    NumberUtils.toLong(extras.get("escola.id")),
                                    NumberUtils.toLong(extras.get("periodo.id")),
                                    NumberUtils.toLong(extras.get("aluno.id")),
                                    NumberUtils.toLong(extras.get("grupo.id")),
                                    NumberUtils.toLong(extras.get("categoria.id")),
                                    NumberUtils.toLong(extras.get("colaborador.id"))
                            );
                            break;
                        case "ENTRADA_SAIDA":
                            doLoginCatraca(
                                    NumberUtils.toLong(extras.get("escola.id")),
                                    NumberUtils.toLong(extras.get("periodo.id")),
                                    NumberUtils.toLong(extras.get("aluno.id")),
                                    NumberUtils.toLong(extras.get("responsavel.id"))
                            );
                            break;
                        // Both destinations open the clips feed showing only fees; "CLIPS" below
                        // uses the same helper with false.
                        case "CLIPS_TAXA":
                        case "NOTIFICACOES":
                            doLoginClips(
                                    NumberUtils.toLong(extras.get("escola.id")),
                                    NumberUtils.toLong(extras.get("periodo.id")),
                                    NumberUtils.toLong(extras.get("responsavel.id")),
                                    NumberUtils.toLong(extras.get("aluno.id")),
                                    true,
                                    extras.getString("categorias")
                            );
                            break;
                        case "CLIPS":
                            doLoginClips(NumberUtils.toLong(extras.get("escola.id")),
                                    NumberUtils.toLong(extras.get("periodo.id")),
                                    NumberUtils.toLong(extras.get("responsavel.id")),
                                    NumberUtils.toLong(extras.get("aluno.id")),
                                    false,
                                    extras.getString("categorias")
                            );
                            break;
                        case "EVENTOS":
                            doLoginEvento(
                                    NumberUtils.toLong(extras.get("escola.id")),
                                    NumberUtils.toLong(extras.get("periodo.id")),
                                    NumberUtils.toLong(extras.get("grupo.id")),
                                    NumberUtils.toLong(extras.get("responsavel.id")),
                                    extras.getString("categorias")
                            );
                            break;
                        case "GRUPO_MENSAGENS":
                            doLoginChat(
                                    NumberUtils.toLong(extras.get("escola.id")),
                                    NumberUtils.toLong(extras.get("periodo.id")),
                                    NumberUtils.toLong(extras.get("grupo.id")),
                                    NumberUtils.toLong(extras.get("colaborador.id"))
                            );
                            break;
                        // Unknown destination: let the caller do a plain login with no redirect.
                        default:
                            return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a relative chat path that doLogin URL-encodes as the redirect parameter. Example:
     * grupo 7, escola 2, periodo 3, colaborador 9 gives
     * "mobile/chat.xhtml?grupo=7&escola=2&periodo=3&colaborador=9&gaa=true&notification=true".
     */
    private void doLoginChat(long escolaId, long periodoId, long grupoId, long colaboradorId) {
        StringBuilder dest = new StringBuilder();
        dest.append("mobile/chat.xhtml?grupo=").append(grupoId);
        dest.append("&escola=").append(escolaId);
        dest.append("&periodo=").append(periodoId);
        dest.append("&colaborador=").append(colaboradorId);
        dest.append("&gaa=true&notification=true");
        doLogin(dest.toString());
    }

    /**
     * Event feed path; here the group id is sent as "evento". categorias is appended raw and only
     * when not blank. The whole path is then encoded once by doLogin.
     */
    private void doLoginEvento(long escolaId, long periodoId, long grupoId, long responsavelId, String categorias) {
        StringBuilder dest = new StringBuilder();
        dest.append("mobile/feed.xhtml?dest=EVENTOS");
        dest.append("&evento=").append(grupoId);
        dest.append("&responsavel=").append(responsavelId);
        dest.append("&gotoresponsavel=1");
        dest.append("&escola=").append(escolaId);
        dest.append("&periodo=").append(periodoId);
        dest.append("&notification=true");
        dest.append(StringUtils.isNotBlank(categorias) ? "&categorias=" + categorias : "");
        doLogin(dest.toString());
    }

    /**
     * Path for the catraca page with the student, responsible, school and period of the
     * notification.
     */
    private void doLoginCatraca(long escolaId, long periodoId, long alunoId, long responsavelId) {
        StringBuilder dest = new StringBuilder();
        dest.append("mobile/catraca.xhtml?dest=CATRACA");
        dest.append("&responsavel=").append(responsavelId);
        dest.append("&escola=").append(escolaId);
        dest.append("&aluno=").append(alunoId);
        dest.append("&periodo=").append(periodoId);
        dest.append("&notification=true");
        doLogin(dest.toString());
    }

    /**
     * AGENDA feed path. The group id goes out as "turma" and the responsible type as "tipo".
     * doLoginDiario builds the same parameters with dest=DIARIO.
     */
    private void doLoginAgenda(long escolaId, long periodoId, long alunoId, long grupoId, long categoriaId, long responsavelId, int responsavelTipo, String categorias) {
        StringBuilder dest = new StringBuilder();
        dest.append("mobile/feed.xhtml?dest=AGENDA");
        dest.append("&aluno=").append(alunoId);
        dest.append("&turma=").append(grupoId);
        dest.append("&tipo=").append(responsavelTipo);
        dest.append("&categoria=").append(categoriaId);
        dest.append("&responsavel=").append(responsavelId);
        dest.append("&escola=").append(escolaId);
        dest.append("&periodo=").append(periodoId);
        dest.append("&notification=true");
        dest.append(StringUtils.isNotBlank(categorias) ? "&categorias=" + categorias : "");
        doLogin(dest.toString());
    }

    /**
     * Staff agenda path. It takes a colaborador instead of a responsible and never adds
     * categorias.
     */
    private void doLoginAgendaColaborador(long escolaId, long periodoId, long alunoId, long grupoId, long categoriaId, long colaboradorId) {
        StringBuilder dest = new StringBuilder();
        dest.append("mobile/colabAgenda.xhtml?dest=COLAB_AGENDA");
        dest.append("&aluno=").append(alunoId);
        dest.append("&grupo=").append(grupoId);
        dest.append("&categoria=").append(categoriaId);
        dest.append("&escola=").append(escolaId);
        dest.append("&periodo=").append(periodoId);
        dest.append("&colaborador=").append(colaboradorId);
        dest.append("&notification=true");
        doLogin(dest.toString());
    }

    /**
     * Same layout as doLoginAgenda except that dest is DIARIO.
     */
    private void doLoginDiario(long escolaId, long periodoId, long alunoId, long grupoId, long categoriaId, long responsavelId, int responsavelTipo, String categorias) {
        StringBuilder dest = new StringBuilder();
        dest.append("mobile/feed.xhtml?dest=DIARIO");
        dest.append("&aluno=").append(alunoId);
        dest.append("&turma=").append(grupoId);
        dest.append("&tipo=").append(responsavelTipo);
        dest.append("&categoria=").append(categoriaId);
        dest.append("&responsavel=").append(responsavelId);
        dest.append("&escola=").append(escolaId);
        dest.append("&periodo=").append(periodoId);
        dest.append("&notification=true");
        dest.append(StringUtils.isNotBlank(categorias) ? "&categorias=" + categorias : "");
        doLogin(dest.toString());
    }

    /**
     * Clips feed path. exibeApenasTaxas is printed as "true" or "false" from the boolean.
     */
    private void doLoginClips(long escolaId, long periodoId, long responsavelId, long alunoId, boolean exibeTaxas, String categorias) {
        StringBuilder dest = new StringBuilder();
        dest.append("mobile/feed.xhtml?dest=CLIPS");
        dest.append("&escola=").append(escolaId);
        dest.append("&periodo=").append(periodoId);
        dest.append("&responsavel=").append(responsavelId);
        dest.append("&aluno=").append(alunoId);
        dest.append("&exibeApenasTaxas=").append(exibeTaxas);
        dest.append("&notification=true");
        dest.append(StringUtils.isNotBlank(categorias) ? "&categorias=" + categorias : "");
        doLogin(dest.toString());
    }

    /**
     * Reads "layer_type" case-insensitively. "software" or "hardware" sets that layer type; a
     * missing or other value leaves the WebView's default and only logs.
     */
    private void applyLayerType() {
        String layerType = this.preferences.getString("layer_type", null);
        if (layerType != null) {
            if (layerType.equalsIgnoreCase("software")) {
                Timber.tag(TAG).e("Ativando aceleração de software");
                this.web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

            } else if (layerType.equalsIgnoreCase("hardware")) {
                Timber.tag(TAG).e("Ativando aceleração de hardware");
                this.web.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            } else {
                Timber.tag(TAG).e("Layer não configurado");
            }
        } else {
            Timber.tag(TAG).e("Layer não configurado");
        }

    }

    /**
     * Asks for notification and calendar permissions. If CompatibilityUtils.checkPermissions
     * returns true, the follow-up runs now. Otherwise it runs from onRequestPermissionsResult
     * under REQUEST_BASIC_PERMISSIONS, which calls it whatever the user answered.
     */
    private void checkPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR
        };
        if (CompatibilityUtils.checkPermissions(this, permissions, REQUEST_BASIC_PERMISSIONS)) {
            doStartAfterPermissionResult();
        }
    }

    /**
     * Opens CatracaActivity when the stored "usuario_tipo" (0 if absent) matches APP_CATRACA.
     * setAccessToken stores that value.
     */
    private void doStartAfterPermissionResult() {
        if (UsuarioTipo.APP_CATRACA.match(this.preferences.getInt("usuario_tipo", 0))) {
            showAppCatraca();
        }
    }

    /**
     * Unregisters every receiver in the list, including an SMS receiver added later. shutdownNow
     * drops any flush still scheduled.
     */
    @Override
    protected void onDestroy() {
        for (EvneDorBroadcastReceiver receiver : this.receivers) {
            unregisterReceiver(receiver);
        }
        clipRecebidoExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Same notification dispatch as onCreate, except that an intent without extras does nothing
     * and the current page stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && doOpenNotificationFeed(extras)) {
            doLogin(null);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isInForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isInForeground = true;
    }

    /**
     * SINGLE_TOP reuses CatracaActivity if it is already on top instead of stacking another one.
     */
    private void showAppCatraca() {
        Intent intent = new Intent(this, CatracaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void sair() {
        finish();
    }

    /**
     * Chooses what back does from the current URL. Before the first page shows, or with no URL,
     * the app closes. External and /login? pages go back to lastUrl, or close if there is none.
     * Index, perfil and update pages close. The login-mobile page steps back through its own
     * stages. Every other page runs the page's doBack(). Example: ".../mobile/feed.xhtml" runs
     * doBack().
     */
    @Override
    public void onBackPressed() {
        String url = this.web.getUrl();
        if (url == null || firstShow) {
            sair();

        } else if (isExternalPage(url) || url.contains("/login?")) {
            if (lastUrl != null) {
                loadUrl(lastUrl);
            } else {
                sair();
            }

        } else if (url.contains("/index.xhtml") || url.endsWith("/perfil.xhtml") || url.endsWith("/update.xhtml")) {
            sair();

        } else if (url.contains("/login-mobile.xhtml")) {
            WebViewUtils.evaluateJavascript(this.web, "goToEtapaAnterior();");

        } else {
            WebViewUtils.evaluateJavascript(this.web, "doBack();");
        }
    }

    /**
     * True unless the URL starts with the server base and is not under boletoItau.xhtml or ticket.
     * Example: base + "mobile/feed.xhtml" is internal; base + "ticket/5" and any other host are
     * external.
     */
    private boolean isExternalPage(String url) {
        AppVersion appVersion = Constants.getAppVersion();
        return !(url.startsWith(appVersion.getWebServer(BuildConfig.APP_SKIN)) && !url.startsWith(appVersion.getWebServer(BuildConfig.APP_SKIN) + "boletoItau.xhtml") && !url.startsWith(appVersion.getWebServer(BuildConfig.APP_SKIN) + "ticket"));
    }

    /**
     * Cancelling a dialog that uses this activity as its cancel listener closes the app.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        sair();
    }

    /**
     * File-chooser results go to UploadWebViewUtils together with the camera temp file. The
     * callback is cleared for any result code so the next file input can set a new one. QR results
     * are handed back to the page.
     */
    @SuppressLint("WrongThread")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE_CHOOSER) {
            if (resultCode == RESULT_OK) {
                UploadWebViewUtils.doFileChooserUpload(this, data, mFilePathCallback, tmpPhotoFile);
            } else if (resultCode == RESULT_CANCELED) {
                UploadWebViewUtils.doFileChooserCancel(mFilePathCallback, tmpPhotoFile);
            }
            mFilePathCallback = null;

        } else if (requestCode == REQUEST_LEITOR_QRCODE) {
            if (resultCode == RESULT_OK) {
                doQRCodeLido(data);
            } else if (resultCode == RESULT_CANCELED) {
                doLeituraQRCodeCancelada();
            }
        }
    }

    /**
     * Tells the page that QR reading was cancelled, posting the call to the UI thread.
     */
    private void doLeituraQRCodeCancelada() {
        StringBuilder script = new StringBuilder();
        script.append("onLeituraQRCodeCancelada();");
        WebViewUtils.evaluateJavascriptOnThread(this, web, script.toString());
    }

    /**
     * The scanned text is escaped before going into a single-quoted script string; format and type
     * default to 0 if absent. Example: "ABC", 256, 1 gives onQRCodeLido('ABC', 256, 1);
     */
    private void doQRCodeLido(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            String qrcode = extras.getString("qrcode");
            int format = extras.getInt("format");
            int type = extras.getInt("type");

            StringBuilder script = new StringBuilder();
            script.append("onQRCodeLido('").append(getEscapeQRCode(qrcode)).append("', ").append(format).append(", ").append(type).append(");");
            WebViewUtils.evaluateJavascriptOnThread(this, web, script.toString());
        }
    }

    private static String getEscapeQRCode(String qrcode) {
        return CompatibilityUtils.escapeString(qrcode);
    }

    /**
     * Used when there is no access token. It shows the wait screen and opens the device login page
     * with the device parameters.
     */
    private void doAutenticaDispositivo() {
        startWait();
        loadUrl(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + "login-mobile.xhtml" + getLoginParams());
    }

    /**
     * Always starts with "?", so callers append more parameters with "&". Text values are
     * URL-encoded; numbers and build constants go in as they are. parceiro and skin are sent as
     * enum ordinals, so reordering those enums changes the values sent.
     */
    @SuppressLint("HardwareIds")
    @NonNull
    public String getLoginParams() {
        PhoneInfo phoneInfo = new PhoneInfo(this);
        StringBuilder params = new StringBuilder();

        params.append("?os=ANDROID");
        params.append("&os_version=").append(StringUtils.encodeUrlParam(phoneInfo.getPhoneOsVersion()));
        params.append("&manufacture=").append(StringUtils.encodeUrlParam(phoneInfo.getPhoneManufacturer()));
        params.append("&model=").append(StringUtils.encodeUrlParam(phoneInfo.getPhoneModel()));
        params.append("&app_version=").append(StringUtils.encodeUrlParam(phoneInfo.getPhoneAppVersion()));
        params.append("&version=").append(CompatibilityUtils.getAppVersionCode(this));
        params.append("&screen_size=").append(phoneInfo.getScreenSize());
        params.append("&screen_resolution=").append(StringUtils.encodeUrlParam(phoneInfo.getScreenResolution()));
        params.append("&locale=").append(StringUtils.encodeUrlParam(Locale.getDefault().toString()));
        params.append("&timezone=").append(StringUtils.encodeUrlParam(TimeZone.getDefault().getID()));
        params.append("&data_free_space=").append(phoneInfo.getDataFreeSpace());
        params.append("&storage_free_space=").append(phoneInfo.getExternalStorageFreeSpace());
        params.append("&agrupamento=").append(BuildConfig.APP_AGRUPAMENTO);
        params.append("&app_name=").append(StringUtils.encodeUrlParam(getString(R.string.app_name)));
        params.append("&escola=").append(BuildConfig.APP_ESCOLA);
        params.append("&parceiro=").append(BuildConfig.APP_PARCEIRO.ordinal());
        params.append("&skin=").append(BuildConfig.APP_SKIN.ordinal());
        params.append("&country_code=").append(AndroidUtils.getCountryCode(this));
        params.append("&webview_package=").append(StringUtils.encodeUrlParam(phoneInfo.getWebviewPackage()));
        params.append("&webview_version=").append(StringUtils.encodeUrlParam(phoneInfo.getWebviewVersion()));

        return params.toString();
    }

    /**
     * Without a stored access token this falls back to device authentication. Otherwise it asks
     * for permissions, shows the wait screen and fetches the messaging token asynchronously. The
     * login URL is built inside the callback, and loadUrl posts the load to the UI thread.
     * Example: dest "mobile/catraca.xhtml?dest=CATRACA&..." is added whole as one encoded
     * "&redirect=" value.
     */
    private void doLogin(final String dest) {
        final String phone = this.preferences.getString("phone_number", null);
        final String accessKey = this.preferences.getString("access_token", null);

        if (StringUtils.isBlank(accessKey)) {
            doAutenticaDispositivo();
            return;
        }

        checkPermissions();

        startWait();
        EvneDorClient.getInstance().getFirebaseToken(task -> {
            // On failure the token stays null and the "fb_token" parameter below is left out, so
            // the server sees no token rather than an empty one.
            String firebaseToken = task.isSuccessful() ? task.getResult() : null;
            StringBuilder loginUrl = new StringBuilder();

            loginUrl.append(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN)).append("login");
            loginUrl.append(getLoginParams());
            loginUrl.append("&access_token=").append(StringUtils.encodeUrlParam(accessKey));
            loginUrl.append("&fb_storage=").append(BuildConfig.FIREBASE_STORAGE);
            loginUrl.append(task.isSuccessful() ? "&fb_token=" + StringUtils.encodeUrlParam(firebaseToken) : "");
            loginUrl.append(phone != null ? "&phone=" + StringUtils.encodeUrlParam(phone) : "");
            loginUrl.append(dest != null ? "&redirect=" + StringUtils.encodeUrlParam(dest) : "");

            loadUrl(loginUrl.toString());
        });
    }

    /**
     * WebView calls must run on the UI thread. This is also called from background threads and
     * from the JavaScript bridge thread, so it always posts.
     */
    private void loadUrl(final String url) {
        runOnUiThread(() -> web.loadUrl(url));
    }

    /**
     * Hides the WebView and shows a full-screen splash on the first load, or a progress dialog
     * after that. Cancelling the progress dialog closes the app. The null checks stop repeated
     * calls from stacking dialogs, and any failure is only logged.
     */
    private void startWait() {
        runOnUiThread(() -> {
            try {
                web.setVisibility(View.INVISIBLE);
                synchronized (lock) {
                    if (firstShow) {
                        if (firstProgress == null) {
                            firstProgress = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                            firstProgress.setContentView(R.layout.splash);
                            firstProgress.show();
                        }
                    } else if (progress == null) {
                        progress = showDialog(this, getString(R.string.conectando_evnedor), getString(R.string.aguarde), di -> sair());
                    }
                }
            } catch (Throwable e) {
                Timber.tag(TAG).e(e);
            }
        });
    }

    /**
     * Shows the WebView and dismisses whichever dialogs exist. Only dismissing the splash clears
     * firstShow, so later waits use the progress dialog and back presses stop closing the app at
     * once.
     */
    private void stopWait() {
        runOnUiThread(() -> {
            web.setVisibility(View.VISIBLE);
            synchronized (lock) {
                if (progress != null) {
                    try {
                        progress.dismiss();
                    } catch (Throwable e) {
                        Timber.tag(TAG).e(e);
                    }
                    progress = null;
                }
                if (firstProgress != null) {
                    try {
                        firstProgress.dismiss();
                    } catch (Throwable e) {
                        Timber.tag(TAG).e(e);
                    }
                    firstProgress = null;
                    firstShow = false;
                }
            }
        });
    }

    /**
     * Waits one second on a new thread, so the caller's thread is not blocked, then opens device
     * authentication.
     */
    private void goToAutenticacaoPage() {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                doAutenticaDispositivo();
            } catch (InterruptedException e) {
                Timber.tag(TAG).e(e);
            }
        }).start();
    }

    /**
     * Same one-second delayed retry, but it redoes the full login with no redirect.
     */
    private void goToMainPage() {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                doLogin(null);
            } catch (InterruptedException e) {
                Timber.tag(TAG).e(e);
            }
        }).start();
    }

    /**
     * Reloads the last internal page after one second, or does a full login if no page has
     * finished yet.
     */
    private void goToLastPage() {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                if (StringUtils.isBlank(this.lastUrl)) {
                    doLogin(null);
                } else {
                    goToLastPageInUiThread();
                }
            } catch (InterruptedException e) {
                Timber.tag(TAG).e(e);
            }
        }).start();
    }

    /**
     * Both calls post their work to the UI thread, so this can be called from the background
     * thread in goToLastPage.
     */
    private void goToLastPageInUiThread() {
        startWait();
        loadUrl(this.lastUrl);
    }

    /**
     * Removes the token and phone so that the next doLogin goes through device authentication.
     */
    private void resetAccessKey() {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove("access_token");
        editor.remove("phone_number");
        editor.apply();
    }

    /**
     * Handles every navigation in the app's own code and turns load failures into delayed retries.
     */
    class EvneDorWebViewClient extends WebViewClient {

        /**
         * Always returns true. Play Store detail links go to an intent, external pages open
         * outside through openLink, and internal pages load in this same WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Timber.tag(TAG).w("shouldOverrideUrlLoading %s", url);

            if (url.startsWith("https://play.google.com/store/apps/details?id")) {
                openPlayStore(Uri.parse(url));
            } else {
                if (isExternalPage(url)) {
                    openLink(Uri.parse(url));
                } else {
                    view.loadUrl(url);
                }
            }

            return true;
        }

        /**
         * Every error is logged and reported with its host, but only main-frame errors other than
         * ERROR_UNKNOWN are acted on. Those set inError so onPageFinished keeps the wait screen
         * up. External hosts are not retried. A failed host lookup goes back to the last page, and
         * any other error redoes the login.
         */
        @Override
        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Timber.tag(TAG).e("onReceivedError %s %s", request.getUrl(), error.getErrorCode() + " => " + error.getDescription());

            String host = null;
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // host is assigned inside the condition. It stays null when the request has no URL or
            // no host, and then the external-page check below is skipped.
            if (request.getUrl() != null && (host = request.getUrl().getHost()) != null) {
                crashlytics.setCustomKey("host", host);
            }
            crashlytics.setCustomKey("error", error.getDescription().toString());
            crashlytics.recordException(new WebViewReceivedErrorException(request.getUrl() + " " + error.getErrorCode() + " => " + error.getDescription()));

            if (error.getErrorCode() == ERROR_UNKNOWN || !request.isForMainFrame()) {
                return;
            }
            inError = true;

            if (host != null && isExternalPage(request.getUrl().toString())) {
                Timber.tag(TAG).e("onReceivedError - Erro em um site externo: %s", host);
                return;
            }

            if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
                goToLastPage();

            } else {
                goToMainPage();
            }
        }

        /**
         * Starts MessageService when the activity is in the foreground or the device is below
         * Android O, where background service starts are not limited. A finished "/login.xhtml"
         * triggers a fresh login. Otherwise the wait screen is hidden only when no redirect or
         * error happened during this navigation. All three flags are reset at the end, so each
         * navigation is judged on its own.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Timber.tag(TAG).w("onPageFinished %s", url);
            try {
                if (isInForeground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    MessageService.startService(MainActivity.this);
                } else {
                    Timber.tag(TAG).w("onPageFinished chamado em background");
                }
            } catch (Throwable e) {
                Timber.e(e, "Falha ao iniciar serviço");
            }

            if (url.endsWith("/login.xhtml")) {
                doLogin(null);

            } else if (!redirecting && !inError) {
                stopWait();
            }
            // Only internal pages are remembered, so back and retry never lead to an external
            // site.
            if (!isExternalPage(url)) {
                lastUrl = url;
            }

            if (url.contains("/login?")) {
                checkPermissions();
            }
            loading = redirecting = inError = false;
        }

        /**
         * Pages under mobile/colabChegadas.xhtml keep the screen on while they are shown.
         */
        private boolean isAlwaysOnPage(String url) {
            AppVersion appVersion = Constants.getAppVersion();
            return url.startsWith(appVersion.getWebServer(BuildConfig.APP_SKIN) + "mobile/colabChegadas.xhtml");
        }

        /**
         * Sets or clears the keep-screen-on flag for each page start. Calling this while loading
         * is still true marks a redirect. Example: A starts, then B starts before A finishes, so
         * redirecting is true when B finishes.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Timber.tag(TAG).w("onPageStarted %s", url);

            if (isAlwaysOnPage(url)) {
                if (!keepScreenOn) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    keepScreenOn = true;
                }
            } else {
                if (keepScreenOn) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    keepScreenOn = false;
                }
            }

            if (loading) {
                redirecting = true;
            }
            loading = true;
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (Constants.APP_VERSION == AppVersion.DEBUG) {
                Timber.tag(TAG).w("SSL Error: %s", error);
                handler.proceed();
            } else {
                Timber.tag(TAG).e("SSL Error: %s", error);
                handler.cancel();
            }
        }

        /**
         * The crash details need API 26, hence the version check. The base result (false by
         * default) leaves the loss unhandled, so the system ends the app process.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                FirebaseCrashlytics.getInstance().log("onRenderProcessGone, didCrash=" + detail.didCrash() + " rendererPriorityAtExit=" + detail.rendererPriorityAtExit());
            }

            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("RenderProcessGone"));
            return super.onRenderProcessGone(view, detail);
        }
    }

    /**
     * Saves the window's system UI flags and orientation when a full-screen view opens, and
     * restores them when it closes.
     */
    class EvneDorWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        /**
         * Copies page console output into the app log. Returning true stops the WebView's own
         * console logging.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Timber.tag(TAG).w(consoleMessage.messageLevel() + " " + consoleMessage.message() + " -- from line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            return true;
        }

        /**
         * A page whose title equals "página da web não disponível" (in any case) counts as an
         * error, which keeps the wait screen up.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (title != null && title.equalsIgnoreCase("página da web não disponível")) {
                MainActivity.this.inError = true;
            }
        }

        /**
         * Stores the callback and the chooser options before checking permissions. If they are
         * granted the chooser opens now; otherwise it opens from onRequestPermissionsResult.
         * Returning true claims the callback; on an exception it returns false.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            try {
                mFilePathCallback = filePathCallback;

                allowMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
                types = fileChooserParams.getAcceptTypes();

                String[] permissions = CompatibilityUtils.getStorageAndCameraPermission(MainActivity.this);
                if (CompatibilityUtils.checkPermissions(MainActivity.this, permissions, PERMISSION_REQUEST_FILE_CHOOSER)) {
                    showSelectFileUpload();
                }

                return true;
            } catch (Exception e) {
                Timber.e(e, "Falha ao abrir fileuplaod");
            }
            return false;
        }

        /**
         * A second request while a view is already shown hides the current one instead. The new
         * view is laid over the whole decor view in immersive full screen, and the previous UI
         * flags and orientation are kept for onHideCustomView.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            try {
                if (mCustomView != null) {
                    onHideCustomView();
                    return;
                }
                mCustomView = view;
                mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                mOriginalOrientation = getRequestedOrientation();
                mCustomViewCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        /**
         * Restores the saved UI flags and orientation and tells the WebView the view is gone. Any
         * failure is recorded rather than thrown.
         */
        @Override
        public void onHideCustomView() {
            try {
                ((FrameLayout) getWindow().getDecorView()).removeView(mCustomView);
                mCustomView = null;
                getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                setRequestedOrientation(mOriginalOrientation);
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Sends download progress to page functions, tagged with the file id. A length of 0 or less
     * means the size is unknown, and a true flag is then passed to the page.
     */
    private final class OpenFileProgressListener implements ViewFileProgressListener {
        private final String id;
        private long length;
        private int lastPercent;

        OpenFileProgressListener(String id) {
            this.id = id;
            this.length = 0;
            this.lastPercent = 0;
        }

        /**
         * Resets the counters so one listener can report a new connection from zero.
         */
        @Override
        public void onDownloadConnecting() {
            this.length = 0;
            this.lastPercent = 0;
            evaluateJavascriptOnThread("onDownloadConnecting('" + this.id + "');");
        }

        @Override
        public void onDownloadStart(long fileLength) {
            this.length = fileLength;
            evaluateJavascriptOnThread("onDownloadStart('" + this.id + "', " + (this.length <= 0) + ");");
        }

        /**
         * Percent is computed in long arithmetic and then cast. Example: length 200000 and 4096
         * bytes give 2. An update is sent only when the percent changes, except when the size is
         * 0, when every chunk sends one with percent 0.
         */
        @Override
        public void onDownloadProgress(long bytes) {
            int percent = this.length > 0 ? (int) ((bytes * 100) / this.length) : 0;
            if (percent != lastPercent || (this.length == 0)) {
                lastPercent = percent;
                evaluateJavascriptOnThread("onDownloadProgress('" + this.id + "', " + (this.length <= 0) + ", " + lastPercent + ");");
            }
        }
    }

    /**
     * Command 1 restarts MessageService and goes to device authentication. Command 2 redoes the
     * login. A missing or other "cmd" (default 0) is ignored.
     */
    class LoginBroadcast extends EvneDorBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("cmd", 0);
            if (command == 1) {
                MessageService.restartService(context);
                doAutenticaDispositivo();
            } else if (command == 2) {
                doLogin(null);
            }
        }

        @Override
        IntentFilter getIntentFilter() {
            return new IntentFilter(EvneDorUtils.getBroadcastLogin(MainActivity.this));
        }
    }

    /**
     * Keeps the arguments in fields because the download may run later, from the permission
     * result, and onSaveInstanceState keeps url and id across recreation.
     */
    private void openFile(final String url, final String id, final String preferredApps) {
        this.url = url;
        this.id = id;
        this.preferredApps = preferredApps;

        String[] permissions = CompatibilityUtils.getStorageAndCameraPermission(this);

        if (CompatibilityUtils.checkPermissions(this, permissions, PERMISSION_REQUEST_STORAGE_VIEW_FILE)) {
            openFile();
        }
    }

    /**
     * Pending file-view request set by openFile(url, id, preferredApps) and read by openFile().
     */
    private String url;
    private String id;
    private String preferredApps;

    /**
     * Downloads on a new thread, reading the pending fields once at the start. A blank id skips
     * the download, but the page still gets onDownloadFinish. Errors become dialogs:
     * ViewFileException shows its own message, FileNotFoundException shows the write failure,
     * network and runtime errors show the download failure, and anything else is also reported.
     */
    private void openFile() {
        new Thread(() -> {
            String id = this.id;
            try {
                String url = this.url;
                String preferredApps = this.preferredApps;

                if (StringUtils.isNotBlank(id)) {
                    OpenFileProgressListener progress = new OpenFileProgressListener(id);
                    progress.onDownloadConnecting();
                    // The 30000 ms value is passed to UrlUtils.getConnection; the connection is
                    // closed in the finally below even when the status or the copy fails.
                    HttpURLConnection connection = UrlUtils.getConnection(url, 30000);
                    String mimeType;

                    File attachment;
                    try {

                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new HttpException(connection.getResponseCode(), connection.getResponseMessage());
                        }

                        mimeType = getMimeType(connection.getHeaderField("Content-Type"));
                        String fileName = getFileName(connection.getHeaderField("Content-Disposition"));
                        long fileSize = getFileSize(connection.getHeaderField("Content-Length"));
                        try (InputStream is = UrlUtils.getUncompressedInputStream(connection)) {
                            attachment = download(this, fileName, is, fileSize, progress);
                        }

                    } finally {
                        connection.disconnect();
                    }

                    openFile(this, attachment, mimeType, preferredApps);
                }

            } catch (ViewFileException e) {
                Timber.tag(TAG).e(e);
                showDialog(e.getMessage());

            } catch (UnknownHostException | SocketTimeoutException | RuntimeException e) {
                Timber.tag(TAG).e(e);
                showDialog(getString(R.string.falha_baixando_arquivo));

            } catch (FileNotFoundException e) {
                Timber.tag(TAG).e(e);
                showDialog(getString(R.string.falha_gravando_arquivo));

            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                showDialog(getString(R.string.falha_baixando_arquivo));

            } finally {
                // Runs on success and on every failure path, so the page can always end its
                // download indicator for this id.
                evaluateJavascriptOnThread("onDownloadFinish('" + id + "');");
            }

        }).start();
    }

    /**
     * A missing or non-numeric Content-Length gives 0, which the progress listener treats as
     * unknown size.
     */
    private static long getFileSize(String header) {
        return NumberUtils.toLong(header, 0L);
    }

    /**
     * Keeps the whole Content-Type header, parameters included, and falls back to
     * application/octet-stream.
     */
    private static String getMimeType(String header) {
        return header != null ? header : "application/octet-stream";
    }

    /**
     * Takes the text after "filename=", cuts it at ";", strips quotes and keeps only the last path
     * part. Example: 'attachment; filename="../x/a.pdf"; size=3' gives "a.pdf". A header with only
     * the "filename*=" form gives "unknown.dat".
     */
    private static String getFileName(String header) {
        String fileName = "unknown.dat";
        if (header != null) {
            int pos = header.indexOf("filename=");
            if (pos >= 0) {
                fileName = new File(StringUtils.substringBefore(header.substring(pos + 9), ";").replace("\"", "").trim()).getName();
            }
        }
        return fileName;
    }

    /**
     * Checks free space against the expected size (0 when unknown) before creating anything. The
     * file goes in the app's temp directory and overwrites a file with the same name. The stream
     * is closed here whether the copy succeeds or not.
     */
    private File download(Context context, String fileName, InputStream is, long fileSize, ViewFileProgressListener progress) throws ViewFileException, IOException {
        File file;
        try {
            if (!EvneDorUtils.checkEvneDorStorageSpace(context, fileSize)) {
                throw new ViewFileException(context.getString(R.string.storage_espaco_insuficiente));
            }
            file = new File(EvneDorUtils.getEvneDorTempDir(context).getAbsoluteFile() + "/" + fileName);
            if (progress != null) {
                progress.onDownloadStart(fileSize);
            }
            download(context, is, file, progress);

        } finally {
            is.close();
        }
        return file;
    }

    /**
     * Copies in 4 KB chunks until read returns -1, reporting the running total before each write.
     * On an IOException the partial file is deleted, or marked for deletion at exit. A "No space
     * left on device" message becomes the storage dialog text; any other IOException is rethrown.
     */
    private void download(Context context, InputStream is, File file, ViewFileProgressListener progress) throws ViewFileException, IOException {
        try (FileOutputStream os = new FileOutputStream(file)) {
            long downloadedData = 0;
            int byteCount;
            byte[] buffer = new byte[4096];
            while ((byteCount = is.read(buffer)) > 0) {
                downloadedData += byteCount;
                if (progress != null) {
                    progress.onDownloadProgress(downloadedData);
                }
                os.write(buffer, 0, byteCount);
            }
            os.flush();

        } catch (IOException e) {
            if (!file.delete()) {
                file.deleteOnExit();
            }
            if (StringUtils.containsIgnoreCase(e.getMessage(), "No space left on device")) {
                throw new ViewFileException(context.getString(R.string.storage_espaco_insuficiente));
            }
            throw e;
        }
    }

    /**
     * Shares the file through the FileProvider authority APPLICATION_ID + ".provider", which must
     * match the provider declared for the app. When no app can open it, a PDF gets the PDF-reader
     * message and any other type gets the generic viewer message.
     */
    private void openFile(Context context, File file, String mimeType, String preferredApps) throws ViewFileException {
        try {
            AndroidUtils.openUri(context, FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".provider", file), mimeType, preferredApps);

        } catch (ActivityNotFoundException e) {
            Timber.tag(TAG).e(e);
            if (mimeType.equalsIgnoreCase("application/pdf")) {
                throw new ViewFileException(context.getString(R.string.storage_instale_leitor_pdf));
            } else {
                throw new ViewFileException(context.getString(R.string.storage_instale_visualizador));
            }
        }
    }

    /**
     * granted is true only when every result is PERMISSION_GRANTED. The basic-permissions request
     * goes on regardless. A refused file chooser cancels the page's callback, so its file input is
     * not left waiting, before the storage message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            boolean granted = true;
            for (int i : grantResults) {
                granted = granted & (i == PackageManager.PERMISSION_GRANTED);
            }

            if (requestCode == PERMISSION_REQUEST_STORAGE_VIEW_FILE) {
                if (granted) {
                    openFile();
                } else {
                    showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
                }

            } else if (requestCode == REQUEST_BASIC_PERMISSIONS) {
                doStartAfterPermissionResult();

            } else if (requestCode == PERMISSION_REQUEST_FILE_CHOOSER) {
                if (granted) {
                    showSelectFileUpload();
                } else {
                    UploadWebViewUtils.doFileChooserCancel(mFilePathCallback, null);
                    mFilePathCallback = null;
                    showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
                }
            }
        } catch (Throwable e) {
            showError(e);
        }
    }

    /**
     * Scans the accept types for "video" or "pdf" to pick the title. It always builds a
     * GET_CONTENT picker limited to those types. On devices with a camera it wraps the picker in a
     * chooser that adds photo capture into a new temp file and, when video is accepted, video
     * capture. Any result returns to onActivityResult under REQUEST_FILE_CHOOSER.
     */
    @SuppressLint("WrongThread")
    public void showSelectFileUpload() throws IOException {
        boolean video = false;
        boolean pdf = false;
        for (String type : types) {
            if (StringUtils.containsIgnoreCase(type, "video")) {
                video = true;
            } else if (StringUtils.containsIgnoreCase(type, "pdf")) {
                pdf = true;
            }
        }
        String titleFileUpload = UploadWebViewUtils.getTitleFileUpload(this, video, pdf);

        // Can be videos, images, or documents
        Intent fileChooserIntent = new Intent();
        fileChooserIntent.setAction(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");
        fileChooserIntent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        if (allowMultiple) {
            fileChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // Versão sem câmera
        if (!CompatibilityUtils.supportCamera(this)) {
            startActivityForResult(fileChooserIntent, REQUEST_FILE_CHOOSER);

        } else {
            Intent chooserIntent = Intent.createChooser(fileChooserIntent, titleFileUpload);

            tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));

            List<Intent> extraIntents = new ArrayList<>();
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
            extraIntents.add(intentCamera);

            if (video) {
                Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                extraIntents.add(intentVideo);
            }

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[]{}));

            startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
        }
    }

    /**
     * Each receiver supplies its own filter, so onCreate and startSmsRetriever register them the
     * same way and onDestroy can unregister the whole list.
     */
    abstract static class EvneDorBroadcastReceiver extends BroadcastReceiver {
        abstract IntentFilter getIntentFilter();
    }

    /**
     * Only change value 2 triggers a refresh. The clip id defaults to 0 when absent.
     */
    class ClipStateChangeBroadCast extends EvneDorBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            long id = intent.getLongExtra("id", 0);
            int change = intent.getIntExtra("change", 0);

            if (change == 2) {
                onClipRecebido(id);
            }
        }

        @Override
        IntentFilter getIntentFilter() {
            return new IntentFilter(EvneDorUtils.getBroadcastClipStateChange(MainActivity.this));
        }
    }

    /**
     * Debounces clip updates. It cancels a pending flush without interrupting one already running,
     * queues the refresh script for the current page, always queues updateCount(), and schedules a
     * flush one second later. Example: three clips on a feed page within a second queue
     * updateFeed() and updateCount() three times each, and the single flush runs each once.
     */
    private void onClipRecebido(long id) {
        try {
            if (lastClipRecebido != null && !lastClipRecebido.isDone()) {
                lastClipRecebido.cancel(false);
            }
        } catch (Throwable e) {
            Timber.e(e, "Falha em MainActivity.onClipRecebido");
        }
        lastClipRecebido = null;

        String url = web.getUrl();
        if (url != null) {
            // On these pages no page-specific refresh is queued, only updateCount().
            if (!(url.endsWith("index.xhtml") || url.contains("autorizacao.xhtml") || url.endsWith("confirmacao.xhtml") || url.contains("novoClip.xhtml") || url.contains("novoTerceiro.xhtml"))) {
                ClipRecebido clip = DatabaseHandler.getInstance(this).getClipRecebido(id);
                // Message-group clips only refresh the groups list or the chat for that same
                // group; they never reach the page checks below.
                if (clip != null && clip.getGrupoTipo() == GrupoTipo.MENSAGENS) {
                    if (url.contains("grupos.xhtml")) {
                        updateQueue.add("updateGrupos();");

                    } else if (url.contains("chat.xhtml?grupo=" + clip.getGrupo())) {
                        updateQueue.add("updateChat();");
                    }

                } else if (url.contains("alunos.xhtml")) {
                    updateQueue.add("updateAlunos();");

                } else if (url.contains("turmas.xhtml")) {
                    updateQueue.add("updateTurmas();");

                } else if (url.endsWith("diario.xhtml")) {
                    updateQueue.add("updateCountDiario();");

                } else if (url.endsWith("calendario.xhtml")) {
                    updateQueue.add("updateEventos();");

                } else if (url.contains("feed.xhtml")) {
                    updateQueue.add("updateFeed();");

                } else if (url.contains("entradaSaida.xhtml")) {
                    updateQueue.add("updateCountEntradaSaida();");

                } else if (url.contains("catraca.xhtml")) {
                    updateQueue.add("updateCatraca();");

                } else if (url.contains("categorias.xhtml")) {
                    updateQueue.add("updateCategorias();");
                }
            }
        }
        updateQueue.add("updateCount();");

        lastClipRecebido = clipRecebidoExecutor.schedule(new EvaluateJavascriptQueueRunnable(), 1, TimeUnit.SECONDS);
    }

    /**
     * Drains the queue until it is empty, skipping scripts already run in this pass. Scripts added
     * while it drains are picked up in the same pass.
     */
    class EvaluateJavascriptQueueRunnable implements Runnable {

        @Override
        public void run() {

            try {
                Set<String> addedScripts = new HashSet<>();
                while (true) {

                    String script = updateQueue.poll();
                    if (script == null) {
                        break;
                    }

                    // Evita a execução duplicada
                    if (!addedScripts.contains(script)) {
                        evaluateJavascriptOnThread(script);
                        addedScripts.add(script);
                    }
                }
            } catch (Throwable e) {
                Timber.e(e, "Falha em EvaluateJavascriptQueueRunnable");
            }
        }
    }

    /**
     * Logs the script and posts it to the UI thread, because it is called from the executor and
     * download threads.
     */
    private void evaluateJavascriptOnThread(String script) {
        Timber.tag(TAG).d(script);
        runOnUiThread(() -> WebViewUtils.evaluateJavascript(this.web, script));
    }

    /**
     * A missing "result" counts as ERROR. Both success and error show the intent's message as a
     * short toast; any other result shows nothing.
     */
    class DownloadAndSaveFileBroadcast extends EvneDorBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            OperationResult result = OperationResult.get(intent.getByteExtra("result", OperationResult.ERROR.getValue()));
            if (OperationResult.SUCCESS == result) {
                showToast((Activity) context, intent.getStringExtra("message"));
            } else if (OperationResult.ERROR == result) {
                showToast((Activity) context, intent.getStringExtra("message"));
            }
        }

        private void showToast(final Activity activity, final String message) {
            runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }

        @Override
        IntentFilter getIntentFilter() {
            return new IntentFilter(EvneDorUtils.getBroadcastDownloadAndSaveFile(MainActivity.this));
        }
    }

    /**
     * Post-increment on a static counter that starts at 1, so calls return 1, 2, 3 and so on
     * across all instances.
     */
    public static int generateRequestCode() {
        return nextRequestCode++;
    }

    private static int nextRequestCode = 1;

    /**
     * Opens the Play Store link with ACTION_VIEW, and shows a message when no app can handle it.
     */
    private void openPlayStore(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Timber.tag(TAG).e(e);
            showDialog(getString(R.string.play_store_nao_encontrado));
        }
    }

    /**
     * Keeps the camera temp file, the pending file-view url and id, and the chooser flags, so
     * results that arrive after the activity is recreated still find them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.tmpPhotoFile != null) {
            outState.putString("tmpPhotoFile", this.tmpPhotoFile.getAbsolutePath());
        }
        outState.putString("url", this.url);
        outState.putString("id", this.id);
        outState.putBoolean("allowPdf", this.allowPdf);
        outState.putBoolean("allowMultiple", this.allowMultiple);
    }

    /**
     * Reverses onSaveInstanceState, setting the camera file only if a path was saved.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String tmpPhotoFile = savedInstanceState.getString("tmpPhotoFile");
        if (tmpPhotoFile != null) {
            this.tmpPhotoFile = new File(tmpPhotoFile);
        }
        this.url = savedInstanceState.getString("url");
        this.id = savedInstanceState.getString("id");
        this.allowPdf = savedInstanceState.getBoolean("allowPdf");
        this.allowMultiple = savedInstanceState.getBoolean("allowMultiple");
    }

    /* ==============================================================================================
     *  Javascript interfaces
     * ============================================================================================ */

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onStatusCode(int statusCode) {
        // Every status is reported. 403 or 400 clears the stored token, restarts MessageService
        // and goes to device authentication. 0 retries the last page. Any other code redoes the
        // login. All three paths wait one second first.
        Timber.e("onStatusCode %s", statusCode);

        FirebaseCrashlytics.getInstance().recordException(new OnStatusCodeErrorException("StatusCode: " + statusCode));

        if (statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            resetAccessKey();
            MessageService.restartService(this);
            goToAutenticacaoPage();

        } else if (statusCode == 0) {
            goToLastPage();

        } else {
            goToMainPage();
        }
    }

    /**
     * Needs any camera. The reader's result comes back through onActivityResult as onQRCodeLido or
     * onLeituraQRCodeCancelada.
     */
    @JavascriptInterface
    public void doLeQRCode(int formats, int cameraSource, boolean autoZoom) {
        try {
            if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                Intent intent = new Intent(this, LeitorQRCodeActivity.class);
                intent.putExtra("formats", formats);
                intent.putExtra("cameraSource", cameraSource);
                intent.putExtra("autoZoom", autoZoom);
                startActivityForResult(intent, REQUEST_LEITOR_QRCODE);
            } else {
                showDialog(getString(R.string.camera_requerida));
            }

        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Needs a location feature to open ChegadaActivity with the page's settings. The page is told
     * to go back with doBack() whether or not the activity opened.
     */
    @JavascriptInterface
    public void doEstouChegandoWithPortarias(long funcionario, int distanciaValidacao, String allowedIds, String bgColor, String fgColor, String icone, boolean showPanicButton) {

        try {
            if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                Intent intent = new Intent(this, ChegadaActivity.class);
                intent.putExtra("chegada", funcionario);
                intent.putExtra("distancia", distanciaValidacao);
                intent.putExtra("portarias", allowedIds);
                intent.putExtra("bgColor", bgColor);
                intent.putExtra("fgColor", fgColor);
                intent.putExtra("icone", icone);
                intent.putExtra("showPanicButton", showPanicButton);
                startActivityForResult(intent, REQUEST_CHEGADA);

            } else {
                showDialog(getString(R.string.gps_requerido));
            }

            evaluateJavascriptOnThread("doBack();");

        } catch (Throwable e) {
            showError(e);
        }
    }

    /**
     * Entry point for viewing a downloaded file. A blank fileId skips the download, and the page
     * only gets onDownloadFinish.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doViewFileWithURL(String url, String fileId, final String preferredApps) {
        openFile(url, fileId, preferredApps);
    }

    /**
     * JavaScript picks among the doOpenExternalLink overloads by argument count. This one opens
     * the URL in another app, with no type, preferred apps or target.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doOpenExternalLink(String url) {
        try {
            openLink(Uri.parse(url), null, null, null);
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Used by the WebViewClient for external pages; failures are only logged.
     */
    void openLink(Uri uri) {
        try {
            openLink(uri, null, null, null);
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doOpenExternalLink(String url, String type, String preferredApps) {
        try {
            openLink(Uri.parse(url), type, preferredApps, null);
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doOpenExternalLink(String url, String type, String preferredApps, String target) {
        try {
            openLink(Uri.parse(url), type, preferredApps, target);
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * A null or unknown target hands the URI to AndroidUtils.openUri. "_blank" opens
     * InAppWebViewActivity, and "_self" loads the URL in the main WebView. When no app can handle
     * the link, a dialog explains it.
     */
    private void openLink(Uri uri, String type, String preferredApps, String target) {
        try {
            if (target == null) {
                AndroidUtils.openUri(MainActivity.this, uri, type, preferredApps);

            } else {
                switch (target) {
                    case "_blank": {
                        Intent intent = new Intent(MainActivity.this, InAppWebViewActivity.class);
                        intent.putExtra("url", uri.toString());
                        startActivityForResult(intent, 0);
                        break;
                    }
                    case "_self": {
                        loadUrl(uri.toString());
                        break;
                    }
                    default:
                        AndroidUtils.openUri(MainActivity.this, uri, type, preferredApps);
                        break;
                }
            }

        } catch (ActivityNotFoundException e) {
            Timber.tag(TAG).e(e);
            showDialog(getString(R.string.aplicativo_nao_encontrado));
        }
    }

    /**
     * Puts the text on the clipboard under the given label; failures are only logged.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doCopyText(String title, String text) {
        try {
            CompatibilityUtils.setClipboardText(this, title, text);

        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Shows the system share chooser with the text as plain text.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doShareText(String text) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));

        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Hands the download to broadcastDownloadAndSaveFile, passing fileName before mimeType. The
     * outcome returns as a toast through DownloadAndSaveFileBroadcast.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doDownloadFile(String url, String mimeType, String fileName) {
        try {
            broadcastDownloadAndSaveFile(url, fileName, mimeType);

        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Prompts only when the computed alias differs from the saved one and is declared in the
     * package. Example: escola 15 gives MainActivity's class name + "_escola_15"; escola 0 with
     * skin 3 gives "_skin_3"; both 0 give the class name itself.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setAlternativeIcon(long escola, int skin) {
        try {
            String alias = getCurrentAlternativeIcon();
            String newAlias = getNewAlias(escola, skin);
            if (!(alias.equals(newAlias))) {
                if (aliasExists(newAlias)) {
                    showAlert(escola, skin, alias, newAlias);
                }
            }
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * escola takes priority over skin; the alias is only built when at least one of them is
     * positive.
     */
    private String getNewAlias(long escola, int skin) {
        if (escola > 0 || skin > 0) {
            StringBuilder parte = new StringBuilder();
            if (escola > 0) {
                parte.append("escola_").append(escola);

            } else {
                parte.append("skin_").append(skin);
            }
            return MainActivity.class.getName() + "_" + parte;
        } else {
            return MainActivity.class.getName();
        }
    }

    /**
     * Skips the prompt when no matching mipmap exists. On OK it enables the new alias before
     * disabling the old one, so a launcher entry stays enabled, uses DONT_KILL_APP to keep the app
     * running, and saves the alias for later comparisons. The dialog cannot be dismissed without
     * pressing OK.
     */
    @SuppressLint("InflateParams")
    private void showAlert(long escola, int skin, String alias, String newAlias) {
        int resourceIcon = getImageResource(escola, skin);
        if (resourceIcon == 0) {
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.alerta_alteracao_icone, null);
        ((ImageView) view.findViewById(R.id.ivIcone)).setImageResource(resourceIcon);
        ((TextView) view.findViewById(R.id.tvMensagem)).setText(getString(R.string.alerta_alteracao_icone, getString(R.string.app_name)));

        final String packageName = getPackageName();
        new AlertDialog.Builder(this).setView(view).setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) -> {

            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(packageName, newAlias),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(packageName, alias),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            setCurrentAlternativeIcon(newAlias);

        }).create().show();
    }

    /**
     * Same choice as getNewAlias, looked up as a mipmap. getIdentifier returns 0 when there is no
     * match, and exceptions also give 0.
     */
    private int getImageResource(long escola, int skin) {
        try {
            String parte;
            if (escola <= 0 && skin <= 0) {
                parte = "ic_launcher";
            } else if (escola > 0) {
                parte = "escola_" + escola;
            } else {
                parte = "skin_" + skin;
            }
            return getResources().getIdentifier(parte, "mipmap", getPackageName());
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
            return 0;
        }
    }

    /**
     * MATCH_DISABLED_COMPONENTS lists disabled activities too, so an alias that is currently
     * disabled is still found.
     */
    private boolean aliasExists(String alias) {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (activityInfo.name.equals(alias)) {
                    return true;
                }
            }
            return false;

        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
            return false;
        }
    }

    /**
     * Saves the alias so that setAlternativeIcon can tell when the icon already matches.
     */
    private void setCurrentAlternativeIcon(String alias) {
        this.preferences.edit().putString("current_alias", alias).apply();
    }

    /**
     * Without a saved alias, the activity's own class name counts as current.
     */
    private String getCurrentAlternativeIcon() {
        return this.preferences.getString("current_alias", MainActivity.class.getName());
    }

    /**
     * Only exact, case-sensitive "DEFAULT", "LANDSCAPE" or "PORTRAIT" change the orientation; any
     * other value leaves it as it is.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setOrientation(String orientation) {
        switch (orientation) {
            case "DEFAULT":
                CompatibilityUtils.setRequestedOrientation(this, ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                break;
            case "LANDSCAPE":
                CompatibilityUtils.setRequestedOrientation(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "PORTRAIT":
                CompatibilityUtils.setRequestedOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doUpdateNovos(int count) {
    }

    /**
     * Stores only the token, phone, user id and user type; the other arguments are not kept.
     * apply() updates the in-memory preferences at once, so the doLogin that follows already finds
     * the new token.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setAccessToken(String accessToken, String phoneNumber, long usuarioId, int usuarioTipo, String parceiroId, long escolaId, long escolaCotaId, int status, int versao) {
        try {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString("access_token", accessToken);
            editor.putString("phone_number", phoneNumber);
            editor.putLong("usuario_id", usuarioId);
            editor.putInt("usuario_tipo", usuarioTipo);
            editor.apply();

            doLogin(null);

        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Registers the SMS receiver only once and adds it to the list that onDestroy unregisters. On
     * success the page receives the app hash: the device's signature when exactly one is found,
     * otherwise BuildConfig.APP_HASH. On failure setAppHash(null) is sent. A TIMEOUT in the
     * receiver calls this again to keep listening.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void startSmsRetriever() {
        try {

            if (this.smsRetrieverBroadcastReceiver == null) {
                this.receivers.add(smsRetrieverBroadcastReceiver = new SmsRetrieverBroadcastReceiver());
                ActivityCompat.registerReceiver(this, smsRetrieverBroadcastReceiver, smsRetrieverBroadcastReceiver.getIntentFilter(),
                        ContextCompat.RECEIVER_EXPORTED);
            }

            SmsRetrieverClient client = SmsRetriever.getClient(this);

            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Timber.tag(TAG).d("startSmsRetriever.addOnSuccessListener");

                    String appHash = BuildConfig.APP_HASH;
                    try {

                        ArrayList<String> signatures = new AppSignatureHelper(MainActivity.this).getAppSignatures();
                        if (signatures != null && signatures.size() == 1) {
                            appHash = signatures.get(0);
                        }

                    } catch (Throwable e) {
                        Timber.tag(TAG).e(e);
                    }
                    setAppHash(appHash);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Timber.tag(TAG).e(e, "startSmsRetriever.addOnFailureListener");
                    setAppHash(null);
                }
            });

        } catch (Throwable e) {
            setAppHash(null);
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Calls the page's setAppHash with a JSON array. Example: hash "abc" gives
     * setAppHash([{"name": "appHash", "value": "abc"}]);
     */
    private void setAppHash(String appHash) {
        StringBuilder params = new StringBuilder();
        params.append("[");
        params.append("{\"name\": \"appHash\", ");
        params.append("\"value\": \"").append(StringUtils.trimToEmpty(appHash)).append("\"}");
        params.append("]");

        StringBuilder script = new StringBuilder();
        script.append("setAppHash(").append(params).append(");");
        WebViewUtils.evaluateJavascript(this.web, script.toString());
    }

    /**
     * Handles SMS Retriever broadcasts. A timeout restarts retrieval; a successful message whose
     * first six characters are numeric sends them to the page.
     */
    class SmsRetrieverBroadcastReceiver extends EvneDorBroadcastReceiver {

        /**
         * Shadows the activity's TAG inside this receiver.
         */
        private final static String TAG = "SmsRetrieverBroadcastRe";

        /**
         * Ignores other actions and broadcasts without extras or status. Example: the message
         * "123456 is your code" yields the token "123456"; "code 123456" fails the numeric check
         * and is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            Timber.tag(TAG).w("SmsRetrieverBroadcastReceiver.onReceive " + (intent.getAction() + (extras != null ? " " + extras.get(SmsRetriever.EXTRA_STATUS) : "")));

            if (extras != null && SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status != null) {

                    if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                        startSmsRetriever();

                    } else if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        if (message != null && message.length() >= 6) {
                            String token = message.substring(0, 6);
                            if (StringUtils.isNumeric(token)) {
                                Timber.tag(TAG).w("Código identificado");
                                broadcastSmsToken(token);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Calls the page's setSmsToken with a one-element JSON array that holds the six-character
         * token.
         */
        private void broadcastSmsToken(String smsToken) {
            StringBuilder params = new StringBuilder();
            params.append("[");
            params.append("{\"name\": \"smsToken\", ");
            params.append("\"value\": \"").append(smsToken).append("\"}");
            params.append("]");

            StringBuilder script = new StringBuilder();
            script.append("setSmsToken(").append(params).append(");");
            WebViewUtils.evaluateJavascript(MainActivity.this.web, script.toString());
        }

        /**
         * Matches only SMS_RETRIEVED_ACTION broadcasts.
         */
        @Override
        IntentFilter getIntentFilter() {
            return new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        }
    }

    /**
     * Recebe o pedido para sair do APP
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void doSair() {
        sair();
    }
}
