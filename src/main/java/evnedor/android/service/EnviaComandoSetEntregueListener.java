/*
 * Adds a database step to the retrying listener: when the command succeeds, the stored clip is
 * marked as delivery-confirmed through DatabaseHandler. Retries pass this same instance, so a
 * success on a later attempt still marks it.
 */
package evnedor.android.service;

import android.content.Context;

import evnedor.android.data.DatabaseHandler;

public class EnviaComandoSetEntregueListener extends EnviaComandoRetryListener
{
    private final long clip;

    public EnviaComandoSetEntregueListener(final EvneDorClient client, final long clip)
    {
        super(client);
        this.clip = clip;
    }

    @Override
    public void onEnviaComandoSuccess(final Context context, final String response)
    {
        super.onEnviaComandoSuccess(context, response);

        DatabaseHandler.getInstance(context).setEntregaConfirmada(this.clip);
    }
}
