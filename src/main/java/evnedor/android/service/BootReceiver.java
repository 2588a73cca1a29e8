/*
 * Reacts to boot, quick boot power-on and package replacement by refreshing the client token and
 * restoring the persistent notification that matches the saved user type. That type is read from
 * the private EvneDorConfig preferences: the arriving type opens MainActivity and the turnstile
 * type opens CatracaActivity. Any error is logged and not rethrown.
 */
package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import evnedor.android.R;
import evnedor.android.activities.CatracaActivity;
import evnedor.android.activities.MainActivity;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.UsuarioTipo;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {

            // The action match ignores case; any other action does nothing.
            if (StringUtils.equalsAnyIgnoreCase(intent.getAction(), Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REPLACED)) {

                // Refresca o token
                EvneDorClient.getInstance().doTokenRefresh(context);

                // Consulta o tipo de usuário
                final SharedPreferences settings = context.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
                // Defaults to 0 when never saved; the two checks below are separate ifs, so a type
                // matching both shows both notifications.
                final int usuarioTipo = settings.getInt("usuario_tipo", 0);

                // Caso seja App Estou Chegando
                if (UsuarioTipo.APP_ESTOU_CHEGANDO.match(usuarioTipo)) {

                    // Cria a Notification
                    EvneDorClient.getInstance().showPersistentNotification(context, MainActivity.class, R.string.estou_chegando);
                }

                // Caso seja uma catraca
                if (UsuarioTipo.APP_CATRACA.match(usuarioTipo)) {

                    // Cria a Notification
                    EvneDorClient.getInstance().showPersistentNotification(context, CatracaActivity.class, R.string.app_catraca);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Falha no boot", e);
        }
    }
}
