/*
 * Base activity that loads the private "EvneDorConfig" preferences, configures crash reporting
 * from them, then starts the message service and binds to it, unbinding again in onDestroy.
 * Subclasses inherit the preferences and a set of helpers: dialog helpers that post to the UI
 * thread and only print failures from showing, an error reporter that records to Crashlytics and
 * picks the message to show, a broadcast for file download commands, and link opening with a
 * fallback alert. The connection object must exist before the bind call, and the same instance is
 * later passed to unbindService.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.EvneDorServiceConnection;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.ProgressDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class EvneDorActivity extends Activity {

	/**
	 * Set once bindService has been requested, so onDestroy only unbinds an activity that actually
	 * issued a bind.
	 */
	private boolean mIsBound;
	SharedPreferences preferences;
	EvneDorServiceConnection service;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    //Inicializa alertas crashlytics
		preferences = getSharedPreferences( "EvneDorConfig", Context.MODE_PRIVATE );
		// Preferences must be loaded first because the crash reporting setup reads its settings
		// from them.
		EvneDorUtils.configureCrashlytics(preferences);
		
		// Also called from onResume, so the service start is requested again each time the
		// activity comes back to the foreground.
		MessageService.startService(this);
		
		service = new EvneDorServiceConnection();
		doBindService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MessageService.startService(this);
	}
	
	private void doBindService() {
	    // BIND_AUTO_CREATE creates the service if it is not already running.
	    bindService(new Intent(this, MessageService.class), service, BIND_AUTO_CREATE);
	    mIsBound = true;
	}
	  
	private void doUnbindService() {
	    if (mIsBound) unbindService(service);
	    
    	mIsBound = false;
	}
	
	void showDialog(String message){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(message);
		showDialog(alertDialog);
	}
	
	ProgressDialog showDialog(MainActivity activity, final String title,final String message,DialogInterface.OnCancelListener listener){
		return ProgressDialog.show(activity, title, message, true, true, listener);
	}
	
	private void showDialog(final AlertDialog.Builder alertDialog){
		// Posting to the UI thread lets background threads call this; any failure while showing is
		// only printed.
		runOnUiThread(() -> {
			try{
				alertDialog.show();
			}
			catch (Throwable th){
				th.printStackTrace();
			}
		});
	}
	
	/**
	 * Sends a broadcast to the action from getBroadcastServiceCommand, carrying command code 10
	 * and the file's url, name and type under the keys "url", "name" and "tipo".
	 */
	void broadcastDownloadAndSaveFile(String url,String name,String type){
		Intent i = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
		i.putExtra("cmd", 10);
		i.putExtra("url", url);
		i.putExtra("name", name);
		i.putExtra("tipo", type);
		
		sendBroadcast(i);
	}
	
	@Override
	protected void onDestroy() {
		// Unbinding happens before super.onDestroy while the activity context is still usable.
		doUnbindService();
		super.onDestroy();
	}
	
	void showError(final Throwable th){
		th.printStackTrace();
		FirebaseCrashlytics.getInstance().recordException(th);

		// Only runtime exceptions other than NullPointerException show their own message; for
		// example, new IllegalStateException("x") shows "x" under the error title, while a
		// NullPointerException, a checked exception or an Error shows the generic retry message.
		if(th instanceof RuntimeException && !(th instanceof NullPointerException)){
			runOnUiThread(() -> {
				try {
					createAlert(EvneDorActivity.this,getString(R.string.erro),th.getMessage()).show();
				} catch (Throwable th2) {
					th2.printStackTrace();
				}
			});
		}
		else{
			showDialog(getString(R.string.falha_generica_tente_novamente));
		}
	}
	
	AlertDialog createAlert(Context context,final String title, final String message){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.ok), null);
		
		return builder.create();
	}
	
	void openLink(Uri uri){
		try {
			AndroidUtils.openUri(this, uri, null, null);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			showDialog(getString(R.string.aplicativo_nao_encontrado));
		}
	}
	
	/**
	 * Avisa o usuário que o arquivo que ele está tentando enviar está em branco.
	 * **/
	public void showFileEmptyAlert() {
		// Posted to the UI thread so upload code running on worker threads can raise the alert.
		runOnUiThread(() -> {
			try {
				createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.arquivo_em_branco)).show();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		});
	}

	/**
	 * Avisa o usuário que o arquivo que ele está tentando enviar não é acessível
	 * **/
	public void showFileNotAccessibleAlert() {
		runOnUiThread(() -> {
			try {
				createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.falha_lendo_arquivo)).show();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		});
	}

	/**
	 * Avisa o usuário que o arquivo que ele está tentando enviar não é suportado.
	 * **/
	public void showFileNotSupportedAlert() {
		runOnUiThread(() -> {
			try {
				createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.tipo_arquivo_nao_suportado)).show();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		});
	}
}
