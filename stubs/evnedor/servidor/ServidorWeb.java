// Stands in for the EvneDor web server (POST <server>cmd JSON commands, GET <server>imagem?id=, files, pages): answers from the data it is given and stores what it receives.
package evnedor.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Servidor HTTP em 127.0.0.1 (porta livre) que faz o papel do servidor web do EvneDor.
 * Tudo o que responde vem do que lhe foi dado (alunos, fotos, configuração da catraca, arquivos,
 * chegadas finalizadas) ou do que recebeu. Seguro para várias threads.
 */
public class ServidorWeb {

    private static final String TEXTO = "text/plain; charset=UTF-8";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";

    private final HttpServer servidor;
    private final ExecutorService executor;

    private final Map<Long, JSONObject> alunos = new LinkedHashMap<>();
    private final Map<String, byte[]> fotos = new HashMap<>();
    private final Map<String, Arquivo> arquivos = new HashMap<>();
    private final Set<Long> chegadasFinalizadas = new HashSet<>();
    private final List<JSONObject> comandos = new ArrayList<>();
    private final List<String> requisicoes = new ArrayList<>();
    private String configCatraca = "{}";
    private int falhas;

    private static final class Arquivo {
        final String contentType;
        final String nomeArquivo;
        final byte[] conteudo;

        Arquivo(String contentType, String nomeArquivo, byte[] conteudo) {
            this.contentType = contentType;
            this.nomeArquivo = nomeArquivo;
            this.conteudo = conteudo;
        }
    }

    private ServidorWeb() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ServidorWeb");
            t.setDaemon(true);
            return t;
        });
        servidor.setExecutor(executor);
        servidor.createContext("/", this::atende);
    }

    /** Inicia o servidor em 127.0.0.1, numa porta livre. */
    public static ServidorWeb iniciar() throws IOException {
        ServidorWeb s = new ServidorWeb();
        s.servidor.start();
        return s;
    }

    /** "http://127.0.0.1:PORTA/" */
    public String getEndereco() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    public void parar() {
        servidor.stop(1);
        executor.shutdown();
    }

    // ---- dados do servidor ----

    public synchronized void adicionaAluno(long id, String nome, String carteirinha, String foto) {
        JSONObject aluno = new JSONObject();
        try {
            aluno.put("id", id);
            aluno.put("nome", nome != null ? nome : JSONObject.NULL);
            aluno.put("carteirinha", carteirinha != null ? carteirinha : JSONObject.NULL);
            aluno.put("foto", foto != null ? foto : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        alunos.put(id, aluno);
    }

    public synchronized void removeAluno(long id) {
        alunos.remove(id);
    }

    public synchronized void adicionaFoto(String id, byte[] jpeg) {
        fotos.put(id, jpeg.clone());
    }

    /** Configuração devolvida por get_catraca_config (objeto JSON, ex. {"camera_source":0}). */
    public synchronized void setConfigCatraca(String json) {
        try {
            configCatraca = new JSONObject(json).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Configuração não é um objeto JSON: " + json, e);
        }
    }

    /** Arquivo servido em GET caminho (ex. "arquivos/boletim.pdf" ou "download?id=3"). */
    public synchronized void adicionaArquivo(String caminho, String contentType, String nomeArquivo, byte[] conteudo) {
        arquivos.put(semBarra(caminho), new Arquivo(contentType != null ? contentType : "application/octet-stream", nomeArquivo, conteudo.clone()));
    }

    /** Daqui em diante location_update dessa chegada responde CHEGADA_FINALIZADA. */
    public synchronized void finalizaChegada(long chegada) {
        chegadasFinalizadas.add(chegada);
    }

    /** As próximas n requisições a cmd respondem HTTP 500 (e não são registradas). */
    public synchronized void falhaProximos(int n) {
        falhas = n;
    }

    // ---- o que recebeu ----

    /** Corpos (JSON) recebidos em cmd com esse comando, em ordem; cmd null = todos. */
    public synchronized List<JSONObject> getComandos(String cmd) {
        List<JSONObject> lista = new ArrayList<>();
        for (JSONObject jo : comandos) {
            if (cmd == null || cmd.equals(jo.optString("cmd"))) {
                lista.add(jo);
            }
        }
        return lista;
    }

    /** Aguarda até chegar o n-ésimo (1 = primeiro) comando cmd; null se o tempo acabar. */
    public synchronized JSONObject aguardaComando(String cmd, int n, long timeoutMillis) throws InterruptedException {
        if (n < 1) {
            throw new IllegalArgumentException("n começa em 1: " + n);
        }
        long fim = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<JSONObject> lista = getComandos(cmd);
            if (lista.size() >= n) {
                return lista.get(n - 1);
            }
            long resta = fim - System.currentTimeMillis();
            if (resta <= 0) {
                return null;
            }
            wait(resta);
        }
    }

    /** Todas as requisições recebidas, em ordem, como "GET imagem?id=7" / "POST cmd". */
    public synchronized List<String> getRequisicoes() {
        return new ArrayList<>(requisicoes);
    }

    // ---- atendimento ----

    private void atende(HttpExchange troca) throws IOException {
        try {
            String caminho = semBarra(troca.getRequestURI().getPath());
            String query = troca.getRequestURI().getQuery();
            synchronized (this) {
                requisicoes.add(troca.getRequestMethod() + " " + caminho + (query != null ? "?" + query : ""));
            }
            if ("POST".equals(troca.getRequestMethod()) && caminho.equals("cmd")) {
                atendeComando(troca);
            } else if ("GET".equals(troca.getRequestMethod())) {
                atendeGet(troca, caminho, query);
            } else {
                responde(troca, 405, TEXTO, "Método não suportado: " + troca.getRequestMethod() + " " + caminho);
            }
        } catch (RuntimeException e) {
            responde(troca, 500, TEXTO, "Erro no servidor: " + e);
        } finally {
            troca.close();
        }
    }

    private void atendeComando(HttpExchange troca) throws IOException {
        String corpo = leCorpo(troca);
        synchronized (this) {
            if (falhas > 0) {
                falhas--;
                responde(troca, 500, TEXTO, "Falha simulada do servidor");
                return;
            }
        }
        JSONObject jo;
        try {
            jo = new JSONObject(corpo);
        } catch (JSONException e) {
            responde(troca, 400, TEXTO, "Corpo não é um objeto JSON: " + e.getMessage());
            return;
        }
        synchronized (this) {
            comandos.add(jo);
            notifyAll();
        }
        String cmd = jo.optString("cmd", "");
        if (jo.isNull("access_token") || jo.optString("access_token").trim().isEmpty()) {
            responde(troca, 200, JSON, erro("Não autenticado (sem access_token)"));
            return;
        }
        switch (cmd) {
            case "get_alunos":
                responde(troca, 200, JSON, alunosJson());
                break;
            case "get_catraca_config":
                responde(troca, 200, JSON, configJson());
                break;
            case "registro_frequencia":
                if (faltaCampo(troca, jo, "aluno", "data", "sentido")) {
                    return;
                }
                responde(troca, 200, JSON, sucesso("Ok"));
                break;
            case "set_entregue":
                if (faltaCampo(troca, jo, "clip", "envio")) {
                    return;
                }
                responde(troca, 200, TEXTO, "Ok");
                break;
            case "token_refresh":
                if (faltaCampo(troca, jo, "firebase_token")) {
                    return;
                }
                responde(troca, 200, TEXTO, "Ok");
                break;
            case "location_update":
                if (faltaCampo(troca, jo, "chegada")) {
                    return;
                }
                boolean finalizada;
                synchronized (this) {
                    finalizada = chegadasFinalizadas.contains(jo.optLong("chegada"));
                }
                responde(troca, 200, TEXTO, finalizada ? "CHEGADA_FINALIZADA" : "Ok");
                break;
            default:
                responde(troca, 200, JSON, erro("Comando desconhecido: " + cmd));
        }
    }

    private boolean faltaCampo(HttpExchange troca, JSONObject jo, String... campos) throws IOException {
        for (String campo : campos) {
            if (jo.isNull(campo)) {
                responde(troca, 200, JSON, erro("Campo ausente: " + campo));
                return true;
            }
        }
        return false;
    }

    private synchronized String alunosJson() {
        try {
            JSONArray lista = new JSONArray();
            for (JSONObject aluno : alunos.values()) {
                lista.put(aluno);
            }
            return new JSONObject().put("result", 0).put("alunos", lista).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized String configJson() {
        try {
            return new JSONObject().put("result", 0).put("config", new JSONObject(configCatraca)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sucesso(String mensagem) {
        return resultado(0, mensagem);
    }

    private static String erro(String mensagem) {
        return resultado(1, mensagem);
    }

    private static String resultado(int result, String mensagem) {
        try {
            return new JSONObject().put("result", result).put("message", mensagem).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void atendeGet(HttpExchange troca, String caminho, String query) throws IOException {
        if (caminho.equals("imagem")) {
            String id = parametro(troca.getRequestURI().getRawQuery(), "id");
            byte[] foto;
            synchronized (this) {
                foto = id != null ? fotos.get(id) : null;
            }
            if (foto == null) {
                responde(troca, 404, TEXTO, "Imagem não encontrada: " + id);
            } else {
                responde(troca, 200, "image/jpeg", foto);
            }
            return;
        }
        Arquivo arquivo;
        synchronized (this) {
            arquivo = query != null ? arquivos.get(caminho + "?" + query) : null;
            if (arquivo == null) {
                arquivo = arquivos.get(caminho);
            }
        }
        if (arquivo != null) {
            if (arquivo.nomeArquivo != null) {
                troca.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + arquivo.nomeArquivo);
            }
            responde(troca, 200, arquivo.contentType, arquivo.conteudo);
        } else if (caminho.endsWith(".xhtml") || caminho.equals("login")) {
            String nome = caminho.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            responde(troca, 200, HTML, "<!DOCTYPE html><html><head><title>EvneDor - " + nome + "</title></head>"
                    + "<body><h1>" + nome + "</h1></body></html>");
        } else {
            responde(troca, 404, TEXTO, "Não encontrado: " + caminho);
        }
    }

    private static String parametro(String rawQuery, String nome) {
        if (rawQuery == null) {
            return null;
        }
        for (String par : rawQuery.split("&")) {
            int i = par.indexOf('=');
            String chave = i >= 0 ? par.substring(0, i) : par;
            if (URLDecoder.decode(chave, StandardCharsets.UTF_8).equals(nome)) {
                return i >= 0 ? URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static String leCorpo(HttpExchange troca) throws IOException {
        return new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void responde(HttpExchange troca, int status, String contentType, String corpo) throws IOException {
        responde(troca, status, contentType, corpo.getBytes(StandardCharsets.UTF_8));
    }

    /** Resposta com tamanho fixo (Content-Length), nunca chunked. */
    private static void responde(HttpExchange troca, int status, String contentType, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", contentType);
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream os = troca.getResponseBody()) {
            os.write(corpo);
        }
    }

    private static String semBarra(String caminho) {
        return caminho.startsWith("/") ? caminho.substring(1) : caminho;
    }
}
