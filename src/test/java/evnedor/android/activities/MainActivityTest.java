package evnedor.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import evnedor.android.EvneDorTeste;
import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.EvneDorFirebaseMessagingService;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.GrupoTipo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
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
 * Robolectric tests of MainActivity driven through a ShadowWebView. The page is never rendered, so
 * each test checks the last URL loaded, the last script evaluated, or the log lines tagged
 * "MainActivity".
 */
public class MainActivityTest extends EvneDorTeste {

    private MainActivity activity;
    private WebView web;

    /**
     * Overwrites both fields, so each test should start one activity. The looper is drained before
     * returning so the first URL queued at startup is already visible to urlCarregada().
     */
    private MainActivity inicia(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        processaLooper();
        return activity;
    }

    private ShadowWebView shadowWeb() {
        return shadowOf(web);
    }

    private String urlCarregada() {
        return shadowWeb().getLastLoadedUrl();
    }

    /** A página terminou de carregar: a splash sai */
    private void paginaCarregada(String url) {
        // The shadow only records loadUrl, so the client callbacks are fired by hand.
        // onPageFinished is what makes the activity treat this URL as the last page that finished
        // loading.
        web.loadUrl(url);
        WebViewClient client = shadowWeb().getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        processaLooper();
    }

    /**
     * Matches whole messages exactly, and counts pile up across calls until ShadowLog.clear().
     */
    private long contaScripts(String script) {
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> script.equals(l.msg)).count();
    }

    @Test
    public void autenticaDispositivoELogin() {
        inicia(null);
        String autenticacao = urlCarregada();
        assertTrue(autenticacao, autenticacao.startsWith(servidor.getEndereco() + "login-mobile.xhtml?os=ANDROID&os_version="));
        // Form encoding of "2.26 (10545)": the space becomes "+" and the parentheses become %28
        // and %29.
        assertTrue(autenticacao.contains("&app_version=2.26+%2810545%29&version=10545&"));
        assertTrue(autenticacao.contains("&app_name=Escola+Capital+do+Saber&escola=428&parceiro=0&skin=0&country_code="));
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());

        paginaCarregada(autenticacao);
        assertFalse(splash.isShowing());

        // The space in the token checks that it reaches the login URL form-encoded as "tok+en".
        activity.setAccessToken("tok en", "5511988887777", 7L, 0, "", 428L, 0L, 0, 1);
        aguarda(() -> urlCarregada().contains("/login?"));
        String login = urlCarregada();
        String fbToken = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(login, login.startsWith(servidor.getEndereco() + "login?os=ANDROID"));
        assertTrue(login.contains("&access_token=tok+en&fb_storage=9&fb_token=" + StringUtils.encodeUrlParam(fbToken) + "&phone=5511988887777"));
        assertEquals("tok en", preferencias().getString("access_token", null));

        // A 403 drops the stored token, goes back to the device authentication page, and starts a
        // service with the restart action.
        activity.onStatusCode(403);
        assertNull(preferencias().getString("access_token", null));
        aguarda(() -> urlCarregada().contains("login-mobile.xhtml"));
        // Other services may have been started earlier, so the queue is drained until the restart
        // intent turns up. A null means it was never started.
        Intent restart = shadowOf(app).getNextStartedService();
        while (restart != null && !"ciaporte.android.evnedor.RESTART".equals(restart.getAction())) {
            restart = shadowOf(app).getNextStartedService();
        }
        assertNotNull(restart);
    }

    /**
     * Only 400 and 403 discard the token. Any other code reloads /login with the stored token.
     */
    @Test
    public void statusCode400VoltaParaAutenticacaoEOutrosVoltamParaPrincipal() {
        autentica(0);
        inicia(null);
        // Resetting to about:blank makes the next /login URL a new load that aguarda can detect.
        web.loadUrl("about:blank");
        activity.onStatusCode(500);
        aguarda(() -> urlCarregada().contains("/login?"));
        assertEquals("token-1", preferencias().getString("access_token", null));

        activity.onStatusCode(400);
        aguarda(() -> urlCarregada().contains("login-mobile.xhtml"));
        assertNull(preferencias().getString("access_token", null));
    }

    /**
     * Every extra is a String, the way a push payload delivers it. grupo.id 4 and responsavel.tipo
     * 1 come back in the redirect as turma=4 and tipo=1.
     */
    private static Intent notificacao(String dest) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("dest", dest);
        intent.putExtra("escola.id", "428");
        intent.putExtra("periodo.id", "2");
        intent.putExtra("aluno.id", "3");
        intent.putExtra("grupo.id", "4");
        intent.putExtra("categoria.id", "5");
        intent.putExtra("responsavel.id", "6");
        intent.putExtra("responsavel.tipo", "1");
        intent.putExtra("colaborador.id", "8");
        intent.putExtra("categorias", "9,10");
        return intent;
    }

    /**
     * Takes everything after "&redirect=" (10 chars), so redirect must be the last parameter.
     * Uri.decode leaves "+" alone, so it is turned into a space first. For example,
     * "&redirect=mobile%2Ffeed.xhtml%3Fdest%3DDIARIO" gives "mobile/feed.xhtml?dest=DIARIO".
     */
    private String redirect() {
        String url = urlCarregada();
        int pos = url.indexOf("&redirect=");
        return pos < 0 ? null : Uri.decode(url.substring(pos + 10).replace("+", " "));
    }

    @Test
    public void abreDestinoDaNotificacao() {
        autentica(0);
        inicia(notificacao("DIARIO"));
        aguarda(() -> urlCarregada() != null && urlCarregada().contains("/login?"));
        assertEquals("mobile/feed.xhtml?dest=DIARIO&aluno=3&turma=4&tipo=1&categoria=5&responsavel=6&escola=428&periodo=2&notification=true&categorias=9,10", redirect());
    }

    @Test
    public void destinosDasNotificacoesPorOnNewIntent() {
        autentica(0);
        inicia(null);
        // Several keys share a target: CLIPS_TAXA and NOTIFICACOES give the same URL, and
        // ENTRADA_SAIDA is sent as dest=CATRACA. An unknown destination still logs in, but with no
        // redirect.
        Map<String, String> destinos = new HashMap<>();
        destinos.put("AGENDA", "mobile/feed.xhtml?dest=AGENDA&aluno=3&turma=4&tipo=1&categoria=5&responsavel=6&escola=428&periodo=2&notification=true&categorias=9,10");
        destinos.put("COLAB_AGENDA", "mobile/colabAgenda.xhtml?dest=COLAB_AGENDA&aluno=3&grupo=4&categoria=5&escola=428&periodo=2&colaborador=8&notification=true");
        destinos.put("ENTRADA_SAIDA", "mobile/catraca.xhtml?dest=CATRACA&responsavel=6&escola=428&aluno=3&periodo=2&notification=true");
        destinos.put("CLIPS", "mobile/feed.xhtml?dest=CLIPS&escola=428&periodo=2&responsavel=6&aluno=3&exibeApenasTaxas=false&notification=true&categorias=9,10");
        destinos.put("CLIPS_TAXA", "mobile/feed.xhtml?dest=CLIPS&escola=428&periodo=2&responsavel=6&aluno=3&exibeApenasTaxas=true&notification=true&categorias=9,10");
        destinos.put("NOTIFICACOES", "mobile/feed.xhtml?dest=CLIPS&escola=428&periodo=2&responsavel=6&aluno=3&exibeApenasTaxas=true&notification=true&categorias=9,10");
        destinos.put("EVENTOS", "mobile/feed.xhtml?dest=EVENTOS&evento=4&responsavel=6&gotoresponsavel=1&escola=428&periodo=2&notification=true&categorias=9,10");
        destinos.put("GRUPO_MENSAGENS", "mobile/chat.xhtml?grupo=4&escola=428&periodo=2&colaborador=8&gaa=true&notification=true");
        destinos.put("DESCONHECIDO", null);
        // HashMap order is unspecified, so each pass resets the page and asserts on its own.
        for (Map.Entry<String, String> destino : destinos.entrySet()) {
            web.loadUrl("about:blank");
            activity.onNewIntent(notificacao(destino.getKey()));
            aguarda(() -> urlCarregada().contains("/login?"));
            assertEquals(destino.getKey(), destino.getValue(), redirect());
        }

        // o tipo do grupo EVENTOS vale mais que o destino
        web.loadUrl("about:blank");
        Intent evento = notificacao("DIARIO");
        // The group type is sent as the enum ordinal in a String, the same encoding recebeClip
        // uses.
        evento.putExtra("grupo.tipo", String.valueOf(GrupoTipo.EVENTOS.ordinal()));
        activity.onNewIntent(evento);
        aguarda(() -> urlCarregada().contains("/login?"));
        assertTrue(redirect(), redirect().startsWith("mobile/feed.xhtml?dest=EVENTOS&evento=4"));
    }

    /**
     * Back-button rules. An app page runs doBack(), the authentication page runs
     * goToEtapaAnterior(), an external or boleto page reloads the last app page that finished
     * loading, and mobile/index.xhtml closes the activity.
     */
    @Test
    public void regrasDoBotaoVoltar() {
        autentica(0);
        inicia(null);
        String base = servidor.getEndereco();
        // Sets feed.xhtml as the page the external and boleto cases return to.
        paginaCarregada(base + "mobile/feed.xhtml");

        web.loadUrl(base + "mobile/perfil.xhtml?x=1");
        activity.onBackPressed();
        assertEquals("doBack();", shadowWeb().getLastEvaluatedJavascript());

        web.loadUrl(base + "login-mobile.xhtml?os=ANDROID");
        activity.onBackPressed();
        assertEquals("goToEtapaAnterior();", shadowWeb().getLastEvaluatedJavascript());

        web.loadUrl("https://externo.example/pagina");
        activity.onBackPressed();
        assertEquals(base + "mobile/feed.xhtml", urlCarregada());

        web.loadUrl(base + "boletoItau.xhtml?id=1");
        activity.onBackPressed();
        assertEquals(base + "mobile/feed.xhtml", urlCarregada());
        assertFalse(activity.isFinishing());

        web.loadUrl(base + "mobile/index.xhtml");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voltarAntesDaPrimeiraPaginaSai() {
        // With no page finished loading yet, back has nowhere to go and closes the activity.
        inicia(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksExternos() {
        autentica(0);
        inicia(null);
        activity.doOpenExternalLink("https://externo.example/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://externo.example/a"), view.getData());

        // o app preferido, quando instalado, abre o tipo
        Intent pdf = new Intent(Intent.ACTION_VIEW);
        pdf.setDataAndType(Uri.parse("https://externo.example/b.pdf"), "application/pdf");
        // Only com.leitor.pdf resolves the PDF intent. The first package in the JSON list is not
        // installed and must be skipped in favour of the next one.
        ResolveInfo leitor = new ResolveInfo();
        leitor.activityInfo = new ActivityInfo();
        leitor.activityInfo.packageName = "com.leitor.pdf";
        leitor.activityInfo.name = "Leitor";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pdf, leitor);
        activity.doOpenExternalLink("https://externo.example/b.pdf", "application/pdf", "{\"application/pdf\": [\"com.nao.instalado\", \"com.leitor.pdf\"]}");
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.leitor.pdf", view.getPackage());
        assertEquals("application/pdf", view.getType());

        // The "_blank" target opens in InAppWebViewActivity, with the address in the "url" extra,
        // instead of leaving the app.
        activity.doOpenExternalLink("https://externo.example/c", null, null, "_blank");
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppWebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://externo.example/c", inApp.getStringExtra("url"));

        // The in-app back button ends with RESULT_OK.
        InAppWebViewActivity inAppActivity = Robolectric.buildActivity(InAppWebViewActivity.class, inApp).setup().get();
        assertEquals("https://externo.example/c", shadowOf((WebView) inAppActivity.findViewById(R.id.inAppWebView)).getLastLoadedUrl());
        inAppActivity.findViewById(R.id.btVoltarEvneDor).performClick();
        assertTrue(inAppActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(inAppActivity).getResultCode());

        // The "_self" target on a server page loads in the main WebView. The load is posted, hence
        // the looper drain.
        activity.doOpenExternalLink(servidor.getEndereco() + "mobile/x.xhtml", null, null, "_self");
        processaLooper();
        assertEquals(servidor.getEndereco() + "mobile/x.xhtml", urlCarregada());
    }

    @Test
    public void linksDaPagina() {
        autentica(0);
        inicia(null);
        String base = servidor.getEndereco();
        WebViewClient client = shadowWeb().getWebViewClient();

        // Returning true tells the WebView the app handled the link; the Play Store link goes out
        // as a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=app.x"));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=app.x"), shadowOf(activity).getNextStartedActivity().getData());

        client.shouldOverrideUrlLoading(web, "https://externo.example/z");
        assertEquals(Uri.parse("https://externo.example/z"), shadowOf(activity).getNextStartedActivity().getData());

        client.shouldOverrideUrlLoading(web, base + "mobile/agenda.xhtml");
        assertEquals(base + "mobile/agenda.xhtml", urlCarregada());

    }

    /**
     * isForMainFrame is the field that matters. Errors with false come from page resources and
     * must not change the page.
     */
    private static WebResourceRequest requisicao(String url, boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebResourceError erro(int codigo) {
        return new WebResourceError() {
            public int getErrorCode() { return codigo; }
            public CharSequence getDescription() { return "erro " + codigo; }
        };
    }

    @Test
    public void erroDeCarregamentoNaPaginaDoApp() {
        autentica(0);
        inicia(null);
        String base = servidor.getEndereco();
        paginaCarregada(base + "mobile/grupos.xhtml");
        WebViewClient client = shadowWeb().getWebViewClient();

        // sem conexão: volta para a última página
        web.loadUrl(base + "mobile/outra.xhtml");
        // A lookup failure on an app page returns to the last page that finished loading,
        // grupos.xhtml, not to the page that failed.
        client.onReceivedError(web, requisicao(base + "mobile/outra.xhtml", true), erro(WebViewClient.ERROR_HOST_LOOKUP));
        aguarda(() -> (base + "mobile/grupos.xhtml").equals(urlCarregada()));

        // outro erro: volta para a página principal
        client.onReceivedError(web, requisicao(base + "mobile/outra.xhtml", true), erro(WebViewClient.ERROR_TIMEOUT));
        aguarda(() -> urlCarregada().contains("/login?"));

        // erro em site externo, ou só num recurso da página, não muda a página
        web.loadUrl("https://externo.example/p");
        client.onReceivedError(web, requisicao("https://externo.example/p", true), erro(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(web, requisicao(base + "imagens/logo.png", false), erro(WebViewClient.ERROR_TIMEOUT));
        // The sleep comes before draining the looper, so a reload posted with a delay would show
        // up in the assertion below.
        try {
            Thread.sleep(1300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        processaLooper();
        assertEquals("https://externo.example/p", urlCarregada());
    }

    @Test
    public void certificadoInvalidoCancelaACargaTambemNoAndroidAntigo() {
        // Forces SDK_INT to N and restores it in finally, so later tests see the real level. The
        // handler must cancel exactly once and never proceed.
        autentica(0);
        inicia(null);
        List<String> respostas = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { respostas.add("proceed"); }
            public void cancel() { respostas.add("cancel"); }
        };
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            shadowWeb().getWebViewClient().onReceivedSslError(web, handler,
                    new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, servidor.getEndereco() + "login-mobile.xhtml"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Collections.singletonList("cancel"), respostas);
    }

    @Test
    public void paginaQueMantemATelaLigadaTextoEOrientacao() {
        autentica(0);
        inicia(null);
        String base = servidor.getEndereco();
        WebViewClient client = shadowWeb().getWebViewClient();
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // Only colabChegadas keeps the screen on. Starting any other page clears the flag again.
        client.onPageStarted(web, base + "mobile/colabChegadas.xhtml", null);
        assertTrue((activity.getWindow().getAttributes().flags & flag) != 0);
        client.onPageStarted(web, base + "mobile/feed.xhtml", null);
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);

        activity.doCopyText("Código", "ABC-123");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.doShareText("Veja isto");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Veja isto", envio.getStringExtra(Intent.EXTRA_TEXT));

        activity.setOrientation("LANDSCAPE");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // "DEFAULT" maps to FULL_USER, not UNSPECIFIED.
        activity.setOrientation("DEFAULT");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());

        activity.doSair();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastDeLogin() {
        autentica(0);
        inicia(null);
        web.loadUrl("about:blank");
        // cmd 2 reloads /login with the stored token. cmd 1 goes to the device authentication
        // page.
        app.sendBroadcast(new Intent(EvneDorUtils.getBroadcastLogin(app)).putExtra("cmd", 2));
        aguarda(() -> urlCarregada().contains("/login?"));

        app.sendBroadcast(new Intent(EvneDorUtils.getBroadcastLogin(app)).putExtra("cmd", 1));
        processaLooper();
        assertTrue(urlCarregada().contains("login-mobile.xhtml"));
    }

    /**
     * Simulates a push arriving through the messaging service. The type is sent as the ordinal,
     * and the clip id also fixes the tag.
     */
    private void recebeClip(long id, GrupoTipo tipo, long grupo) {
        Map<String, String> dados = new HashMap<>();
        dados.put("cmd", "CLIP_RECEIVED");
        dados.put("clip.id", String.valueOf(id));
        dados.put("envio.id", "1");
        dados.put("grupo.id", String.valueOf(grupo));
        dados.put("grupo.tipo", String.valueOf(tipo.ordinal()));
        dados.put("grupo.nome", "Grupo");
        dados.put("tag", "clip" + id);
        Robolectric.buildService(EvneDorFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(dados, null));
    }

    /**
     * Two clips close together must give a single updateFeed and updateCount. The sleep and drain
     * give a late second call the chance to appear.
     */
    @Test
    public void atualizaPaginaAbertaQuandoChegaClip() throws InterruptedException {
        autentica(0);
        inicia(null);
        paginaCarregada(servidor.getEndereco() + "mobile/feed.xhtml?dest=CLIPS");
        recebeClip(101, GrupoTipo.TURMA, 1);
        recebeClip(102, GrupoTipo.TURMA, 1);
        aguarda(() -> contaScripts("updateCount();") > 0);
        Thread.sleep(1200);
        processaLooper();
        assertEquals(1, contaScripts("updateFeed();"));
        assertEquals(1, contaScripts("updateCount();"));
    }

    @Test
    public void scriptDeAtualizacaoPorPagina() {
        autentica(0);
        inicia(null);
        String base = servidor.getEndereco();
        String[][] casos = {
                {"mobile/grupos.xhtml", "updateGrupos();"},
                {"mobile/chat.xhtml?grupo=55", "updateChat();"},
                {"mobile/alunos.xhtml", "updateAlunos();"},
                {"mobile/turmas.xhtml", "updateTurmas();"},
                {"mobile/diario.xhtml", "updateCountDiario();"},
                {"mobile/calendario.xhtml", "updateEventos();"},
                {"mobile/entradaSaida.xhtml", "updateCountEntradaSaida();"},
                {"mobile/catraca.xhtml", "updateCatraca();"},
                {"mobile/categorias.xhtml", "updateCategorias();"},
        };
        // Pre-increment gives every clip a distinct id, starting at 201, so none is taken for a
        // repeat.
        long id = 200;
        for (String[] caso : casos) {
            web.loadUrl(base + caso[0]);
            // Cleared after the load, so only scripts caused by this clip are counted.
            ShadowLog.clear();
            // Group 55 matches chat.xhtml?grupo=55. The grupos and chat pages react to message
            // groups, the rest to class groups.
            recebeClip(++id, caso[0].contains("grupos") || caso[0].contains("chat") ? GrupoTipo.MENSAGENS : GrupoTipo.TURMA, 55);
            aguarda(() -> contaScripts("updateCount();") == 1);
            assertEquals(caso[0], 1, contaScripts(caso[1]));
        }

        // páginas que não se atualizam: só o contador
        web.loadUrl(base + "mobile/novoClip.xhtml");
        ShadowLog.clear();
        recebeClip(++id, GrupoTipo.TURMA, 1);
        aguarda(() -> contaScripts("updateCount();") == 1);
        // Exactly one "update" line means only updateCount ran and no page script ran.
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.startsWith("update")).count());
    }

    @Test
    public void codigoPorSms() {
        autentica(0);
        inicia(null);
        activity.startSmsRetriever();
        aguarda(() -> shadowWeb().getLastEvaluatedJavascript() != null);
        assertEquals("setAppHash([{\"name\": \"appHash\", \"value\": \"XwcwSE9XRdx\"}]);", shadowWeb().getLastEvaluatedJavascript());

        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // Not six leading digits, so nothing is extracted and setAppHash stays the last script.
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "12a456 não é código");
        app.sendBroadcast(sms);
        processaLooper();
        assertTrue(shadowWeb().getLastEvaluatedJavascript().startsWith("setAppHash("));

        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "654321 é o seu código EvneDor");
        app.sendBroadcast(sms);
        processaLooper();
        assertEquals("setSmsToken([{\"name\": \"smsToken\", \"value\": \"654321\"}]);", shadowWeb().getLastEvaluatedJavascript());
    }

    @Test
    public void trocaIconeDoLancador() {
        autentica(0);
        inicia(null);
        // The alias is created only after the dialog is confirmed. It enables "_escola_428",
        // disables the main component, and stores the alias name.
        activity.setAlternativeIcon(428, 0);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        processaLooper();

        PackageManager pm = app.getPackageManager();
        String pacote = app.getPackageName();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(pacote, MainActivity.class.getName() + "_escola_428")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(pacote, MainActivity.class.getName())));
        assertEquals(MainActivity.class.getName() + "_escola_428", preferencias().getString("current_alias", null));
    }
}
