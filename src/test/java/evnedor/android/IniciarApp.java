package evnedor.android;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import evnedor.android.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Comando de início (README): sobe o servidor substituto, aponta o app para ele e abre a MainActivity
 * no Robolectric, mostrando o que o app fez. Fora da execução dos testes.
 */
public class IniciarApp extends EvneDorTeste {

    @Test
    public void iniciar() {
        System.out.println("Servidor substituto em " + servidor.getEndereco());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued during setup, such as the first page load.
        processaLooper();
        WebView web = activity.findViewById(R.id.webView);
        System.out.println("WebView carregou: " + shadowOf(web).getLastLoadedUrl());
        // Can be null when no dialog was shown.
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Splash exibida: " + (splash != null && splash.isShowing()));

        System.out.println("A página entrega o token de acesso: handler.setAccessToken(...)");
        activity.setAccessToken("token-de-acesso", "5511999990000", 1L, 0, "", 428L, 0L, 0, 1);
        // Waits until the WebView loads a login URL, which happens after setAccessToken returns.
        aguarda(() -> shadowOf(web).getLastLoadedUrl().contains("/login?"));
        System.out.println("WebView carregou: " + shadowOf(web).getLastLoadedUrl());

        Intent servico;
        // Drains every service start requested so far and prints each one.
        while ((servico = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("Serviço iniciado: " + servico.getComponent().getShortClassName() + " " + servico.getAction());
        }
    }
}
