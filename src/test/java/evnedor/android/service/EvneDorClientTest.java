package evnedor.android.service;

import evnedor.android.EvneDorTeste;
import evnedor.commons.exception.HttpException;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EvneDorClientTest extends EvneDorTeste {

    @Test
    public void comandoRepetidoQuandoOServidorNaoResponde() throws Exception {
        autentica(0);
        servidor.setConfigCatraca("{\"camera_source\": 1}");
        int portaFechada;
        // Opening a socket on port 0 and closing it right away gives a free port with nothing
        // listening, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            portaFechada = socket.getLocalPort();
        }
        System.setProperty("evnedor.web_server", "http://127.0.0.1:" + portaFechada + "/");
        // After 500 ms the property points back at the real server, so the call only succeeds if
        // the client retries and reads the address again.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            System.setProperty("evnedor.web_server", servidor.getEndereco());
        }).start();

        JsonObject resposta = EvneDorClient.getInstance().getCatracaConfig(app);
        assertEquals(1, resposta.getAsJsonObject("config").getAsInt("camera_source"));
        // The server sees the command once because the refused attempts never reached it.
        assertEquals(1, servidor.getComandos("get_catraca_config").size());
    }

    @Test
    public void respostaDeErroNaoERepetida() throws Exception {
        autentica(0);
        servidor.falhaProximos(1);
        try {
            EvneDorClient.getInstance().getCatracaConfig(app);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("500 => Falha"));
        }
        // An error response is not retried, unlike the refused connection above, so the server
        // records a single request.
        assertEquals(1, servidor.getRequisicoes().size());
    }

    @Test
    public void fotoDoAlunoBaixadaOuFalhaDepoisDeTresTentativas() throws Exception {
        servidor.adicionaFoto("f1", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, AlunosSincThread.downloadFoto("f1", 5000));
        try {
            AlunosSincThread.downloadFoto("desconhecida", 5000);
            fail();
        } catch (HttpException e) {
            // One request for f1 plus three tries for the unknown photo makes 4.
            assertEquals(4, servidor.getRequisicoes().size());
        }
    }
}
