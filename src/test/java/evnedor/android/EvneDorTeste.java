package evnedor.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.EvneDorClient;
import evnedor.servidor.ServidorWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base dos testes: o servidor substituto, a configuração apontada para ele e os singletons do app zerados. */
@RunWith(RobolectricTestRunner.class)
public abstract class EvneDorTeste {

    protected ServidorWeb servidor;
    protected Application app;

    @Before
    public void iniciaServidor() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Clears the singletons so each test opens its database and client anew.
        ReflectionHelpers.setStaticField(DatabaseHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(EvneDorClient.class, "instance", null);
        servidor = ServidorWeb.iniciar();
        // Points the app at this test's server, whose address exists only after iniciar.
        System.setProperty("evnedor.web_server", servidor.getEndereco());
        // Clears the logs so assertions see only this test's output.
        ShadowLog.clear();
    }

    @After
    public void paraServidor() {
        servidor.parar();
    }

    protected SharedPreferences preferencias() {
        return app.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
    }

    /** Dispositivo já autenticado, com o tipo de usuário indicado */
    protected void autentica(int usuarioTipo) {
        // Uses commit, not apply, so the values are stored before the activity starts.
        preferencias().edit()
                .putString("access_token", "token-1")
                .putString("phone_number", "5511999990000")
                .putLong("usuario_id", 7L)
                .putInt("usuario_tipo", usuarioTipo)
                .commit();
    }

    protected static void processaLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera a condição, processando o looper principal enquanto outras threads trabalham */
    protected static void aguarda(BooleanSupplier condicao) {
        // Gives up after 15 s by failing the test.
        long fim = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < fim) {
            // Runs pending main-looper work first, since results posted from other threads only
            // land there.
            processaLooper();
            if (condicao.getAsBoolean()) {
                return;
            }
            try {
                // A short sleep lets other threads progress without spinning the CPU.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condição não atingida");
    }
}
