/*
 * Callback contract for sending a command: success gets the response text, failure gets the error
 * plus every argument needed to resend it and the attempt counters.
 */
package evnedor.android.service;

import android.content.Context;

public interface EnviaComandoListener
{
    void onEnviaComandoSuccess(final Context context, final String response);

    void onEnviaComandoFailed(
            final Context context,
            final Throwable thr,
            final String comando,
            final boolean autenticacao,
            final String nomesParametro[],
            final Object valoresParametro[],
            final int tentativa,
            final int tentativasMaximas);
}
