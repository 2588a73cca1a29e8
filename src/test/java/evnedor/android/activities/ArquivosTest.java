package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import evnedor.android.EvneDorTeste;
import evnedor.android.R;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static evnedor.android.core.EvneDorUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics so bitmaps really encode and decode pixels, which confereImagem checks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ArquivosTest.GetBitmap.class)
public class ArquivosTest extends EvneDorTeste {

    /** getBitmap como no Android (o do Robolectric dá um bitmap em branco de 100x100) */
    @Implements(MediaStore.Images.Media.class)
    public static class GetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Reads through the content resolver so that uris set up by serve and Midia decode.
            try (InputStream is = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(is);
            }
        }
    }

    interface Abre<T> { T abre() throws IOException; }

    /**
     * Turns IOException into an unchecked exception so file opening fits inside the resolver's
     * supplier lambdas.
     */
    static <T> T abre(Abre<T> abre) {
        try { return abre.abre(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Conteúdo da uri lido do arquivo: o Robolectric não abre ParcelFileDescriptor no JDK 17 sem --add-opens java.io */
    static void serve(Uri uri, File arquivo) {
        // The file is opened on each read, so content written later is seen.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> abre(() -> new FileInputStream(arquivo)));
    }

    /** A MediaStore (galeria) do aparelho: guarda o que é inserido, com o conteúdo num arquivo */
    public static class Midia extends ContentProvider {
        /**
         * A concurrent map, because the app's background threads insert while the test reads.
         */
        final Map<Uri, ContentValues> itens = new ConcurrentHashMap<>();

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri uri, String s, String[] a) { return 0; }

        /**
         * Synchronized so ids from itens.size() + 1 stay unique: the first insert gets 1 and the
         * next gets 2. delete removes nothing, so ids are never reused.
         */
        public synchronized Uri insert(Uri uri, ContentValues valores) {
            // The id is appended to the collection uri given, so an insert into the images
            // collection yields an images uri.
            Uri novo = ContentUris.withAppendedId(uri, itens.size() + 1);
            itens.put(novo, new ContentValues(valores));
            // Reads and writes of the new uri both go to the same cache file.
            serve(novo, arquivo(novo));
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(novo, () -> abre(() -> new FileOutputStream(arquivo(novo))));
            return novo;
        }

        File arquivo(Uri uri) {
            // Slashes become dashes: /external/file/1 gives midia-external-file-1.
            return new File(getContext().getCacheDir(), "midia" + uri.getPath().replace('/', '-'));
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // An unknown uri gives null, and alertasDeArquivoVazioIlegivelOuNaoSuportado expects
            // the read-failure alert for it.
            if (!itens.containsKey(uri)) {
                return null;
            }
            ContentValues v = new ContentValues(itens.get(uri));
            // SIZE is taken from the file at query time, so content written after insert is
            // counted.
            v.put(MediaColumns.SIZE, arquivo(uri).length());
            MatrixCursor cursor = new MatrixCursor(v.keySet().toArray(new String[0]));
            // Values follow keySet order, matching the columns above.
            cursor.addRow(v.keySet().stream().map(v::get).toArray());
            return cursor;
        }

        /**
         * Without tipo the row has no MIME_TYPE column at all.
         */
        Uri adiciona(String nome, String tipo, byte[] conteudo) throws IOException {
            ContentValues v = new ContentValues();
            v.put(MediaColumns.DISPLAY_NAME, nome);
            if (tipo != null) {
                v.put(MediaColumns.MIME_TYPE, tipo);
            }
            Uri uri = insert(MediaStore.Files.getContentUri("external"), v);
            // The content is written after insert, just as the app writes through the output
            // stream.
            Files.write(arquivo(uri).toPath(), conteudo);
            return uri;
        }

        Uri salvo(String nome) {
            // Returns the first uri with that display name, or null.
            return itens.keySet().stream().filter(u -> nome.equals(itens.get(u).getAsString(MediaColumns.DISPLAY_NAME))).findFirst().orElse(null);
        }
    }

    private MainActivity activity;
    private WebView web;
    private ServiceController<MessageService> servico;

    @Before
    public void preparaAparelho() {
        // o FileProvider guarda em estático as pastas do primeiro teste da JVM; cada teste tem as suas
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Granted up front so that the camera prompt is the only one left for tests to answer.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    @After
    public void paraServico() {
        // servico is set only by tests that start the service.
        if (servico != null) servico.destroy();
    }

    private void inicia() {
        // Type 0 sets no UsuarioTipo bit. The preferences are stored before the activity starts,
        // so it opens already signed in.
        autentica(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webView);
        processaLooper();
    }

    private Midia midia() {
        // Registered under the MediaStore authority, so the app's media uris reach Midia.
        return Robolectric.setupContentProvider(Midia.class, MediaStore.AUTHORITY);
    }

    private void comCamera() {
        // With this feature the app asks for CAMERA, and tests answer with respondePermissao.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    private static void respondePermissao(Activity a, int resultado) {
        // Fails unless the last request asked for CAMERA first.
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions[0]);
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{resultado});
    }

    /** Os scripts mandados para a página, em ordem, sem repetições */
    private static List<String> scripts() {
        // Only messages starting with "on" count, and repeated calls such as identical progress
        // scripts collapse into one.
        return ShadowLog.getLogsForTag("MainActivity").stream().map(l -> l.msg).filter(m -> m.startsWith("on")).distinct().collect(Collectors.toList());
    }

    private static String mensagem() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void aguardaFim(String id) {
        // Done when the last evaluated script is exactly onDownloadFinish for this id.
        aguarda(() -> ("onDownloadFinish('" + id + "');").equals(shadowOf(web).getLastEvaluatedJavascript()));
    }

    private String visualiza(String caminho, String id) {
        // Clears the logs so scripts() sees only this download.
        ShadowLog.clear();
        activity.doViewFileWithURL(servidor.getEndereco() + caminho, id, null);
        aguardaFim(id);
        return mensagem();
    }

    @Test
    public void visualizaArquivoBaixadoDoServidor() throws IOException {
        inicia();
        comCamera();
        // 10000 bytes, and the last progress script must reach 100.
        byte[] pdf = new byte[10000];
        Arrays.fill(pdf, (byte) 7);
        // The query string is part of the path, but the saved file takes the Content-Disposition
        // name.
        servidor.adicionaArquivo("arquivos/boletim?id=3", "application/pdf", "boletim.pdf", pdf);
        // The FileProvider uri expected for the file in the temp folder.
        Uri uri = Uri.parse("content://evnedor.android.escolacapitaldosaber.provider/evnedor_temp/boletim.pdf");
        ResolveInfo leitor = new ResolveInfo();
        leitor.activityInfo = new ActivityInfo();
        leitor.activityInfo.packageName = "com.leitor.pdf";
        // Only com.leitor.pdf resolves the view intent, so com.outro, listed first, is passed
        // over.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"), leitor);
        ShadowLog.clear();

        // The JSON maps a MIME type to viewer packages in order of preference.
        activity.doViewFileWithURL(servidor.getEndereco() + "arquivos/boletim?id=3", "7", "{\"application/pdf\": [\"com.outro\", \"com.leitor.pdf\"]}");
        // The camera feature is on, so the camera permission is asked first, and granting it lets
        // the download go on.
        respondePermissao(activity, PackageManager.PERMISSION_GRANTED);
        aguardaFim("7");
        List<String> s = scripts();
        assertEquals(Arrays.asList("onDownloadConnecting('7');", "onDownloadStart('7', false);"), s.subList(0, 2));
        assertEquals(Arrays.asList("onDownloadProgress('7', false, 100);", "onDownloadFinish('7');"), s.subList(s.size() - 2, s.size()));

        assertArrayEquals(pdf, Files.readAllBytes(new File(getEvneDorTempDir(app), "boletim.pdf").toPath()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Compared as uri strings because Intent has no value equality.
        assertEquals(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").setPackage("com.leitor.pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).toUri(0), view.toUri(0));
    }

    @Test
    public void cabecalhosEErrosAoVisualizarArquivo() throws IOException {
        inicia();
        // Makes startActivity fail when nothing resolves, so each file ends in an install-viewer
        // alert.
        shadowOf(app).checkActivities(true);
        servidor.adicionaArquivo("a.pdf", "application/pdf", "a.pdf", new byte[]{1});
        servidor.adicionaArquivo("foto", "image/png", null, new byte[]{2, 3});

        // A PDF gets its own install-reader message.
        assertEquals(app.getString(R.string.storage_instale_leitor_pdf), visualiza("a.pdf", "1"));
        // sem Content-Disposition: unknown.dat
        assertEquals(app.getString(R.string.storage_instale_visualizador), visualiza("foto", "2"));
        assertArrayEquals(new byte[]{2, 3}, Files.readAllBytes(new File(getEvneDorTempDir(app), "unknown.dat").toPath()));
        // The server has no such file, so the download-failure alert shows.
        assertEquals(app.getString(R.string.falha_baixando_arquivo), visualiza("nao-existe.pdf", "3"));
        // nome entre aspas e seguido de outros parâmetros
        servidor.adicionaArquivo("nota", "text/plain", "\"nota final.txt\"; size=1", new byte[]{4});
        assertEquals(app.getString(R.string.storage_instale_visualizador), visualiza("nota", "5"));
        // The quotes are removed and the trailing parameter is dropped.
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(getEvneDorTempDir(app), "nota final.txt").toPath()));

        shadowOf(app).checkActivities(false);
        comCamera();
        activity.doViewFileWithURL(servidor.getEndereco() + "a.pdf", "4", null);
        // A denied camera permission ends with the storage-access alert.
        respondePermissao(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(app)), mensagem());
    }

    private Midia iniciaServico() {
        Midia midia = midia();
        // Kept in servico so paraServico destroys it after the test.
        servico = Robolectric.buildService(MessageService.class).create().startCommand(0, 0);
        inicia();
        // o Android entrega ao receptor da activity a própria activity como contexto; o Robolectric passa
        // o contexto de quem enviou (o serviço): o teste faz a entrega como o Android
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof MainActivity.DownloadAndSaveFileBroadcast) {
                BroadcastReceiver receptor = w.broadcastReceiver;
                // Unregistered from the activity first so each broadcast is delivered only once.
                activity.unregisterReceiver(receptor);
                app.registerReceiver(new BroadcastReceiver() {
                    public void onReceive(Context c, Intent i) { receptor.onReceive(activity, i); }
                }, w.intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
        return midia;
    }

    @Test
    public void salvaArquivoNaGaleria() throws IOException {
        Midia midia = iniciaServico();
        // With no Content-Disposition, the name comes from the doDownloadFile argument.
        servidor.adicionaArquivo("arquivos/foto?id=4", "image/jpeg", null, new byte[]{1, 2, 3});

        activity.doDownloadFile(servidor.getEndereco() + "arquivos/foto?id=4", "IMAGEM", "Passeio.jpg");
        // This toast marks the save as done.
        aguarda(() -> app.getString(R.string.file_downloader_salvo).equals(ShadowToast.getTextOfLatestToast()));
        Uri salvo = midia.salvo("Passeio.jpg");
        // The message shows the actual uri if the check fails.
        assertTrue(String.valueOf(salvo), String.valueOf(salvo).startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals("image/jpeg", midia.itens.get(salvo).getAsString(MediaColumns.MIME_TYPE));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(midia.arquivo(salvo).toPath()));
    }

    @Test
    public void salvaPorTipoETentaDeNovoQuandoFalha() throws IOException {
        Midia midia = iniciaServico();
        // Requested before the server has the file, so the first attempt gets a 404.
        activity.doDownloadFile(servidor.getEndereco() + "video.mp4", "VIDEO", "video.mp4");
        // Waits for that first request before adding the file.
        aguarda(() -> servidor.getRequisicoes().contains("GET video.mp4"));
        servidor.adicionaArquivo("video.mp4", "video/mp4", null, new byte[]{6, 7});
        servidor.adicionaArquivo("b.pdf", "application/pdf", null, new byte[]{5});
        // The name has a folder, but the saved display name is only b.pdf.
        activity.doDownloadFile(servidor.getEndereco() + "b.pdf", "PDF", "pasta/b.pdf");

        // a primeira tentativa do vídeo deu 404: a segunda vem 5 s depois
        aguarda(() -> midia.salvo("video.mp4") != null && ShadowToast.shownToastCount() == 2);
        // PDF goes to the generic files collection.
        assertTrue(midia.salvo("b.pdf").toString().startsWith(MediaStore.Files.getContentUri("external") + "/"));
        Uri video = midia.salvo("video.mp4");
        // The VIDEO type goes to the video collection.
        assertTrue(video.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
        assertArrayEquals(new byte[]{6, 7}, Files.readAllBytes(midia.arquivo(video).toPath()));
        assertEquals(app.getString(R.string.file_downloader_salvo), ShadowToast.getTextOfLatestToast());
    }

    private static FileChooserParams parametros(int modo) {
        return new FileChooserParams() {
            public int getMode() { return modo; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** JPEG com a metade esquerda vermelha, a direita azul e a orientação EXIF dada */
    private static void jpeg(File arquivo, int largura, int altura, int orientacao) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint vermelho = new Paint();
        vermelho.setColor(Color.RED);
        canvas.drawRect(0, 0, largura / 2f, altura, vermelho);
        try (FileOutputStream os = new FileOutputStream(arquivo)) {
            // Quality 90, so colors are later compared with a tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The EXIF orientation is written after compressing, since compress adds none.
        ExifInterface exif = new ExifInterface(arquivo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientacao));
        exif.saveAttributes();
    }

    /** A imagem enviada (na pasta temporária): JPEG desse tamanho, vermelho em (x1,y1) e azul em (x2,y2) */
    private void confereImagem(Uri uri, int largura, int altura, int x1, int y1, int x2, int y2) throws IOException {
        // Uploads are served from evnedor_temp, not from the source uri.
        assertEquals("evnedor_temp", uri.getPathSegments().get(0));
        byte[] b = Files.readAllBytes(new File(getEvneDorTempDir(app), uri.getLastPathSegment()).toPath());
        // Starts with the JPEG marker FFD8, so the upload was written as JPEG.
        assertEquals(0xFFD8, ((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
        Bitmap imagem = BitmapFactory.decodeByteArray(b, 0, b.length);
        assertEquals(largura + "x" + altura, imagem.getWidth() + "x" + imagem.getHeight());
        // Masking with 0xC0 per channel keeps only the top two bits to absorb JPEG color drift:
        // 0xFFFF0000 masked gives 0xFFC00000.
        assertEquals(Color.RED & 0xFFC0C0C0, imagem.getPixel(x1, y1) & 0xFFC0C0C0);
        assertEquals(Color.BLUE & 0xFFC0C0C0, imagem.getPixel(x2, y2) & 0xFFC0C0C0);
    }

    @Test
    public void enviaFotoDaCameraReduzidaEEndireitada() throws IOException {
        inicia();
        comCamera();
        AtomicReference<Uri[]> recebido = new AtomicReference<>();
        // true means the app will answer through the callback later.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, recebido::set, parametros(FileChooserParams.MODE_OPEN)));
        respondePermissao(activity, PackageManager.PERMISSION_GRANTED);

        ShadowActivity.IntentForResult seletor = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 4 is the one passed to onActivityResult below.
        assertEquals(4, seletor.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) seletor.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // MainActivity offers only photo capture as an extra choice.
        Parcelable[] extras = seletor.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, extras.length);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) extras[0]).getAction());

        // a câmera grava a foto deitada (EXIF 90) onde o app pediu
        Uri saida = ((Intent) extras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File foto = new File(getEvneDorDir(app), saida.getLastPathSegment());
        // 2400x1200 turned 90 becomes 1200x2400, which is scaled to 960x1920.
        jpeg(foto, 2400, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        serve(saida, foto);
        // Null data means the result is read from the camera's output uri.
        activity.onActivityResult(4, Activity.RESULT_OK, null);

        assertEquals(1, recebido.get().length);
        // After turning, the red left half is on top: (480,100) is red and (480,1800) is blue.
        confereImagem(recebido.get()[0], 960, 1920, 480, 100, 480, 1800);
    }

    /**
     * With no camera feature, GET_CONTENT starts directly with no permission prompt or chooser.
     */
    private Uri[] escolhe(int modo, Intent resultado) {
        AtomicReference<Uri[]> recebido = new AtomicReference<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, recebido::set, parametros(modo));
        Intent seletor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, seletor.getAction());
        // Multiple selection is allowed only in MODE_OPEN_MULTIPLE.
        assertEquals(modo == FileChooserParams.MODE_OPEN_MULTIPLE, seletor.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        activity.onActivityResult(4, Activity.RESULT_OK, resultado);
        return recebido.get();
    }

    @Test
    public void variasDaGaleriaReduzidasPelaAlturaOuSoEndireitadas() throws IOException {
        Midia midia = midia();
        inicia();
        // Empty at insert, and jpeg fills the file afterwards.
        Uri retrato = midia.adiciona("retrato.jpg", "image/jpeg", new byte[0]);
        // 1000x2500 scaled to height 1920 gives width 768.
        jpeg(midia.arquivo(retrato), 1000, 2500, ExifInterface.ORIENTATION_NORMAL);
        Uri pequena = midia.adiciona("pequena.jpg", "image/jpeg", new byte[0]);
        // Turned 270, it becomes 300x400, small enough to keep its size.
        jpeg(midia.arquivo(pequena), 400, 300, ExifInterface.ORIENTATION_ROTATE_270);
        Uri pdf = midia.adiciona("a.pdf", "application/pdf", new byte[]{1});

        // ClipData carries several picks, and the answer keeps their order.
        ClipData itens = ClipData.newRawUri("", retrato);
        itens.addItem(new ClipData.Item(pequena));
        itens.addItem(new ClipData.Item(pdf));
        Intent resultado = new Intent();
        resultado.setClipData(itens);
        Uri[] enviados = escolhe(FileChooserParams.MODE_OPEN_MULTIPLE, resultado);

        assertEquals(3, enviados.length);
        confereImagem(enviados[0], 768, 1920, 100, 960, 700, 960);
        // Turned 270, the red left half ends up at the bottom.
        confereImagem(enviados[1], 300, 400, 150, 350, 150, 50);
        // A non-image is passed through as the same uri.
        assertEquals(pdf, enviados[2]);
    }

    @Test
    public void alertasDeArquivoVazioIlegivelOuNaoSuportado() throws IOException {
        Midia midia = midia();
        inicia();
        // An empty file, an untyped file and a missing uri each give an empty answer and their own
        // alert.
        Uri vazio = midia.adiciona("vazio.pdf", "application/pdf", new byte[0]);
        Uri semTipo = midia.adiciona("dados", null, new byte[]{1});
        int modo = FileChooserParams.MODE_OPEN;

        assertEquals(0, escolhe(modo, new Intent().setData(vazio)).length);
        assertEquals(app.getString(R.string.arquivo_em_branco), mensagem());
        assertEquals(0, escolhe(modo, new Intent().setData(semTipo)).length);
        assertEquals(app.getString(R.string.tipo_arquivo_nao_suportado), mensagem());
        // Id 99 was never inserted, so Midia.query returns null.
        assertEquals(0, escolhe(modo, new Intent().setData(Uri.parse("content://media/external/file/99"))).length);
        assertEquals(app.getString(R.string.falha_lendo_arquivo), mensagem());
    }

    @Test
    public void seletorCanceladoOuSemPermissaoRespondeAPagina() {
        inicia();
        List<Uri[]> respostas = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, respostas::add, parametros(FileChooserParams.MODE_OPEN));
        // Cancelling answers the page with null.
        activity.onActivityResult(4, Activity.RESULT_CANCELED, null);

        comCamera();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, respostas::add, parametros(FileChooserParams.MODE_OPEN));
        respondePermissao(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(app)), mensagem());

        InAppWebViewActivity inApp = Robolectric.buildActivity(InAppWebViewActivity.class).setup().get();
        WebView navegador = inApp.findViewById(R.id.inAppWebView);
        shadowOf(navegador).getWebChromeClient().onShowFileChooser(navegador, respostas::add, parametros(FileChooserParams.MODE_OPEN));
        respondePermissao(inApp, PackageManager.PERMISSION_DENIED);
        // The cancel and both denials are each answered with null exactly once.
        assertEquals(Arrays.asList(null, null, null), respostas);
    }

    @Test
    public void seletorDeArquivosNoNavegadorInterno() throws IOException {
        Uri pdf = midia().adiciona("a.pdf", "application/pdf", new byte[]{1});
        comCamera();
        // Already granted, so there is no prompt and the chooser starts at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        InAppWebViewActivity inApp = Robolectric.buildActivity(InAppWebViewActivity.class).setup().get();
        WebView navegador = inApp.findViewById(R.id.inAppWebView);
        AtomicReference<Uri[]> recebido = new AtomicReference<>();
        assertTrue(shadowOf(navegador).getWebChromeClient().onShowFileChooser(navegador, recebido::set, parametros(FileChooserParams.MODE_OPEN)));

        ShadowActivity.IntentForResult seletor = shadowOf(inApp).getNextStartedActivityForResult();
        assertEquals(4, seletor.requestCode);
        Parcelable[] extras = seletor.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) extras[0]).getAction());
        // The in-app browser offers video capture as well.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) extras[1]).getAction());

        inApp.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(pdf));
        assertArrayEquals(new Uri[]{pdf}, recebido.get());
    }
}
