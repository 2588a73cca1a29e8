/*
 * Retries failed command sends. Success is ignored. On failure, once tentativa reaches
 * tentativasMaximas the error is only recorded in Crashlytics. Otherwise a new thread waits
 * through UrlUtils.doExponentialBackoff and resends the same command through the client. It passes
 * this same listener and tentativa + 1, so the chain repeats until the limit is reached.
 */
package evnedor.android.service;

import android.content.Context;

import evnedor.commons.utils.UrlUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class EnviaComandoRetryListener implements EnviaComandoListener
{
    private static final String TAG = "EnviaComandoRetryListen";

    private final EvneDorClient client;

    public EnviaComandoRetryListener(final EvneDorClient client)
    {
        this.client = client;
    }

    /**
     * Left empty so subclasses can act on success while keeping the retry behaviour.
     */
    @Override
    public void onEnviaComandoSuccess(final Context context, final String response)
    {
    }

    @Override
    public void onEnviaComandoFailed(
            final Context context,
            final Throwable thr,
            final String comando,
            final boolean autenticacao,
            final String nomesParametro[],
            final Object valoresParametro[],
            final int tentativa,
            final int tentativasMaximas)
    {
        // With tentativasMaximas 3, failures on attempts 1 and 2 trigger a resend, and a failure
        // on attempt 3 is only recorded.
        if (tentativa >= tentativasMaximas)
        {
            FirebaseCrashlytics.getInstance().recordException(thr);
        }
        else
        {
            // The backoff wait runs on its own thread so the thread that reported the failure is
            // not blocked. An error while resending is recorded and logged, and it ends the chain.
            new Thread(() ->
            {
                try
                {
                    UrlUtils.doExponentialBackoff(tentativa);

                    client.enviaComandoAsync(
                            context,
                            comando,
                            autenticacao,
                            this,
                            tentativa + 1,
                            tentativasMaximas,
                            nomesParametro,
                            valoresParametro);
                }
                catch (Throwable thr2)
                {
                    FirebaseCrashlytics.getInstance().recordException(thr2);

                    Timber.tag(TAG).e(thr2, "Erro tentando enviar novamente o comando");
                }
            }).start();
        }
    }
}
