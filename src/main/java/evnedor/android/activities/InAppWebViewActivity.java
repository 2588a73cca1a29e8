/*
 * Shows the page given in the "url" extra inside a WebView, keeps every navigation in that view,
 * and connects the page's file inputs to Android's content picker and camera. When a page opens a
 * file input, onShowFileChooser stores the WebView callback and the selection mode, checks storage
 * and camera permissions, and then opens the picker either at once or from
 * onRequestPermissionsResult. onActivityResult passes the result or the cancellation, together
 * with the temporary photo file, to UploadWebViewUtils and clears the stored callback. The return
 * button ends the activity with RESULT_OK.
 */
package evnedor.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.UploadWebViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Activity para exibição de uma url utilizando o Web View.
 * Todos os links são abertos dentro do próprio Web View.
 **/
public class InAppWebViewActivity extends EvneDorActivity implements View.OnClickListener {

	private static final String TAG = "InAppWebViewActivity";
	/**
	 * The same code is used for the permission request and for the picker activity, so both
	 * callbacks recognise the upload flow.
	 */
	private final static int REQUEST_FILE_CHOOSER = 4;
	
	private WebView web;
	private Button btVoltarEvneDor;
	/**
	 * Holds the pending WebView callback from onShowFileChooser until a result, a cancellation or
	 * a permission denial, and is cleared after each of these.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private boolean allowMultiple;
	private String[] types;
	/**
	 * Camera output file created just before the chooser opens and handed to both the upload and
	 * the cancel helper.
	 */
	private File tmpPhotoFile;
	private boolean processingClick = false;
	/**
	 * Guards processingClick so that only one click is handled at a time.
	 */
	private final Object processingClickLock = new Object();
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_webview);
		
		web = findViewById(R.id.inAppWebView);
		
		btVoltarEvneDor = findViewById(R.id.btVoltarEvneDor);
		btVoltarEvneDor.setOnClickListener(this);
		
		final WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		//NEEDED TO ENABLE CONTENT HANDLES TO UPLOAD FILES
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		web.setBackgroundColor(Color.WHITE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Available from API 26; passing false keeps the important priority even while the
			// view is not visible.
			web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
		}
			
		web.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading every requested URL in this same view and returning true keeps links
				// from opening in an external browser.
				view.loadUrl(url);
				return true;
			}
		});
		web.setWebChromeClient(new EvneDorWebChromeClient());

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try{
				// Load failures are only printed, which leaves the activity showing an empty view.
				web.loadUrl(bundle.getString("url"));
			} catch (Throwable th){
				th.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A click that arrives while another is still being handled returns at once; the finally
		// block clears the flag even when the handler throws.
		synchronized(processingClickLock){
			if(processingClick){
				return;
			}
			processingClick = true;
		}
		try{
			if(v == btVoltarEvneDor){
				setResult(RESULT_OK);
				finish();
			}	
		}
		catch (Throwable th){
			showError(th);
		}
		finally{
			synchronized(processingClickLock){
				processingClick = false;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// A result code other than OK or CANCELED calls neither helper, but the callback is still
		// cleared.
		if (requestCode == REQUEST_FILE_CHOOSER) {
			if (resultCode ==  RESULT_OK){
				UploadWebViewUtils.doFileChooserUpload(this, data,mFilePathCallback, tmpPhotoFile);
			}
			else if (resultCode ==  RESULT_CANCELED){
				UploadWebViewUtils.doFileChooserCancel(mFilePathCallback,tmpPhotoFile);
			}
			mFilePathCallback = null;
		}
	}
	
	/**
	 * Request permissions callback
	 * **/
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		try{
			// Starts true and ANDs in each result, so one denial makes it false and an empty array
			// leaves it true.
			boolean granted = true;
			for(int g : grantResults)
				granted &= g==PackageManager.PERMISSION_GRANTED;

		    switch(requestCode){
		    	case REQUEST_FILE_CHOOSER :{
		    		if (granted){
		    			showSelectFileUpload();
		    		}
		    		else{
		    			// The page's pending callback is cancelled with no photo file, and the
		    			// stored callback is cleared before the explanation is shown.
		    			UploadWebViewUtils.doFileChooserCancel(mFilePathCallback, null);
		    			mFilePathCallback = null;
		    			showDialog(getString(R.string.acesso_armazenamento,AndroidUtils.getApplicationName(this)));
		    		}
		    		break;
		    	}
		    }
		}
		catch (Throwable th){
			showError(th);
		}
	}
	
	/**
	 * Mostra upload
	 **/
	@SuppressWarnings("deprecation")
	public void showSelectFileUpload() throws IOException {

		String titleFileUpload = UploadWebViewUtils.getTitleFileUpload(this,true,true);
		
		final Intent i = new Intent();
		i.setAction(android.content.Intent.ACTION_GET_CONTENT);
		i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
		// The picker accepts any MIME type; EXTRA_ALLOW_MULTIPLE is added only when the page asked
		// for multiple files.
		i.setType("*/*");
		i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"*/*"});
		
		if (allowMultiple) {
			i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		// Without camera support the plain picker opens; otherwise a chooser wraps it and adds
		// photo and video capture as extra initial entries.
		if (!CompatibilityUtils.supportCamera(this)) {
			startActivityForResult(i, REQUEST_FILE_CHOOSER);
		}
		else {

	    	final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    	final Intent captureVideoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
	    	final Intent chooserIntent = Intent.createChooser(i, titleFileUpload);
	
	    	List<Intent> intentList = new ArrayList<>();
	    	// The photo capture intent writes its image to this file through the URI built by
	    	// CompatibilityUtils.
	    	tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));
	    	captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
	    	intentList.add(captureIntent);
	    	intentList.add(captureVideoIntent);
	
	    	chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[0]));
	
	    	startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
		}
	}
	
	class EvneDorWebChromeClient extends WebChromeClient{
		@Override
		public void onReceivedTitle(WebView view, String title) {
		}
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Page console output is logged as a warning, and returning true marks the message as
			// handled.
			Timber.tag(TAG).w(consoleMessage.messageLevel()+" "+consoleMessage.message()+" -- from line "+consoleMessage.lineNumber()+" of "+consoleMessage.sourceId());
			return true;
		}
		
		@Override
		public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams) {
			try{
				// These fields are stored before the permission check because the permission
				// callback may open the picker later and relies on them.
				mFilePathCallback = filePathCallback;
				allowMultiple = fileChooserParams.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE;
				types = fileChooserParams.getAcceptTypes();
	
				// If this returns false, the picker is opened or cancelled afterwards in
				// onRequestPermissionsResult under REQUEST_FILE_CHOOSER.
				if (CompatibilityUtils.checkPermissions(InAppWebViewActivity.this, CompatibilityUtils.getStorageAndCameraPermission(InAppWebViewActivity.this), REQUEST_FILE_CHOOSER)){
					showSelectFileUpload();
				}
			}
			catch (Exception e){
				Timber.e(e,"Falha ao abrir fileuplaod");
				// Returning false tells the WebView that no chooser was shown; true means the
				// stored callback will be answered later.
				return false;
			}
			return true;
		}
		
	}
}
