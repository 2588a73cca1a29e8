/*
 * Opens a camera preview, scans for barcodes with ML Kit, and returns the first one found to the
 * caller. The formats, camera choice and auto-zoom setting come from the launching intent and are
 * saved and restored across recreation. Once permissions are granted, createCameraSource builds or
 * reuses the camera source and startCameraSource starts the preview; both run from onResume or
 * from the permission result, and the preview stops in onPause and the source is released in
 * onDestroy. BarcodeScannerProcessor handles the frames and, on the first frame with a barcode,
 * sets RESULT_OK with the value, format and type and finishes. In manual camera mode a toggle
 * switches between front and back, and the choice is saved under "last_camera".
 */
package evnedor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import evnedor.android.R;
import evnedor.android.camera.CameraSource;
import evnedor.android.camera.CameraSourcePreview;
import evnedor.android.camera.GraphicOverlay;
import evnedor.android.camera.VisionProcessorBase;
import evnedor.android.camera.barcodescanner.BarcodeGraphic;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.commons.utils.StringUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

import timber.log.Timber;

/**
 * Activity utilizada para ler Code e retornar o resultado
 * **/
public class LeitorQRCodeActivity extends EvneDorActivity implements CompoundButton.OnCheckedChangeListener{

	/**
	 * Extra keys under which the caller reads the scanned value, its format and its value type.
	 */
	public static final String RESULT_EXTRA_QRCODE = "qrcode";
	public static final String RESULT_EXTRA_TYPE = "type";
	public static final String RESULT_EXTRA_FORMAT = "format";

	private static final String TAG = "LeitorCodigoBarras";

	/**
	 * Matched in onRequestPermissionsResult to resume camera setup.
	 */
	private static final int PERMISSION_REQUEST_STORAGE = 0;

	private CameraSourcePreview preview;
	private GraphicOverlay graphicOverlay;
	/**
	 * Stays null until permissions allow creation and is reset to null when starting fails, so the
	 * next onResume builds a new one.
	 */
	private CameraSource cameraSource = null;
	private ToggleButton facingSwitch;
	private int formats = Barcode.FORMAT_ALL_FORMATS;
	// 2: permite alternar entre as câmeras frontal e traseira
	private int cameraSourceId = CatracaActivity.CAMERA_FACING_MANUAL;
	private boolean autoZoom = true;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		setContentView(R.layout.leitor);

		preview = findViewById(R.id.preview_view);
		graphicOverlay = findViewById(R.id.graphic_overlay);

		facingSwitch = findViewById(R.id.facing_switch);
		facingSwitch.setOnCheckedChangeListener(this);
		//inicia invisível; botão volta a ser visível após a câmera abrir
		facingSwitch.setVisibility(View.GONE);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// When the intent has extras but lacks a key, getInt returns 0 and getBoolean returns
			// false, which replaces the defaults above.
			formats = bundle.getInt("formats");
			cameraSourceId = bundle.getInt("cameraSource");
			autoZoom = bundle.getBoolean("autoZoom"); 
		}

		CompatibilityUtils.setRequestedOrientation(this,ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Without permissions, camera setup waits for onRequestPermissionsResult.
		if (checkPermissions()) {
			createCameraSource();
		}
	}

	private void createCameraSource() {

		try{
			// Reuses an existing source; on first launch onCreate and then onResume both reach
			// this method, and the second call keeps the first instance while replacing its
			// processor and facing.
			if (cameraSource == null) {
				cameraSource = new CameraSource(this, graphicOverlay);
			}

			// A local copy is used so the field keeps the manual value; manual mode resolves to
			// the saved "last_camera" value, or to the back camera when nothing is saved.
			int cameraSourceId = this.cameraSourceId;
			if(cameraSourceId == CatracaActivity.CAMERA_FACING_MANUAL){
				cameraSourceId = preferences.getInt("last_camera", CameraSource.CAMERA_FACING_BACK);
			}

			cameraSource.setMachineLearningFrameProcessor(new BarcodeScannerProcessor(this,formats,autoZoom));
			cameraSource.setFacing(cameraSourceId);
		}
		catch (Throwable th){
			Timber.tag(TAG).e(th,"Falha inicializando camera");
			createAlert(this, getString(R.string.alerta), getString(R.string.falha_acesso_camera)).show();
			FirebaseCrashlytics.getInstance().recordException(th);
		}
	}

	private void startCameraSource() {
		if (cameraSource != null) {
			try {
				preview.start(cameraSource, graphicOverlay);

				// The facing toggle appears only in manual mode and only after the preview has
				// started.
				if(this.cameraSourceId == CatracaActivity.CAMERA_FACING_MANUAL){
					facingSwitch.setVisibility(View.VISIBLE);
				}
				else{
					facingSwitch.setVisibility(View.GONE);
				}
			}
			catch (Throwable th){
				Timber.tag(TAG).e(th,"Falha inicializando camera");
				facingSwitch.setVisibility(View.GONE);
				// Releasing and clearing the source lets the next onResume try again from scratch.
				cameraSource.release();
				cameraSource = null;
				createAlert(this, getString(R.string.alerta), getString(R.string.falha_acesso_camera)).show();
				FirebaseCrashlytics.getInstance().recordException(th);
			}
		}
	}

	private boolean checkPermissions() {
		return CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this),PERMISSION_REQUEST_STORAGE);
	}
	
	@Override
	public void onBackPressed(){
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the preview is stopped, and the source is kept for onResume to restart it.
		preview.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (checkPermissions()) {
			createCameraSource();
			startCameraSource();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cameraSource != null) {
			cameraSource.release();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {

		// An empty permissions array returns without showing an alert or starting the camera.
		if (permissions.length == 0)
			return;
		
		boolean allPermissionsGranted = true;
		for (int r : grantResults)
			allPermissionsGranted &= r == PackageManager.PERMISSION_GRANTED;
        
        switch(requestCode){
        	case PERMISSION_REQUEST_STORAGE:{
        		// Any single denial shows the camera failure alert and leaves the camera stopped.
        		if(!allPermissionsGranted){
        			createAlert(this,getString(R.string.alerta),getString(R.string.falha_acesso_camera)).show();
        			return;
        		}
        		createCameraSource();
        		startCameraSource();
        		break;
        	}
        }
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Without a source the facing is left unchanged, and startCameraSource below does nothing.
		if (cameraSource != null) {
			if (isChecked) {
				setCameraFacing(CameraSource.CAMERA_FACING_FRONT);
			}
			else {
				setCameraFacing(CameraSource.CAMERA_FACING_BACK);
			}
		}
		
		preview.stop();
		startCameraSource();
	}
	
	private void setCameraFacing(int facing){

		cameraSource.setFacing(facing);

		// The saved facing is read back by createCameraSource in manual mode; for example,
		// switching to front makes the next manual launch open the front camera.
		preferences.edit().putInt("last_camera", facing).apply();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("formats",formats);
		// The key differs from the intent extra "cameraSource", but restore reads the same saved
		// key. The platform calls the restore after onCreate and before onResume, so the restored
		// values take effect in onResume's createCameraSource.
		outState.putInt("cameraSourceId",cameraSourceId);
		outState.putBoolean("autoZoom", autoZoom);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		formats = savedInstanceState.getInt("formats");
		cameraSourceId = savedInstanceState.getInt("cameraSourceId");
		autoZoom = savedInstanceState.getBoolean("autoZoom");
	}

	class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

		private final BarcodeScanner barcodeScanner;

		public BarcodeScannerProcessor(Context context, int formats, boolean autoZoom){
			super(context);

			final BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder()
					.setBarcodeFormats(formats);

			if(autoZoom){

				// With auto-zoom, ML Kit's zoom suggestions are applied to the activity's current
				// camera source.
				final ZoomSuggestionOptions zoomSuggestionOptions = new ZoomSuggestionOptions.Builder(
						(zoomLevel) -> LeitorQRCodeActivity.this.cameraSource.setZoom(zoomLevel))
						.build();

				builder.setZoomSuggestionOptions(zoomSuggestionOptions);

			}

			this.barcodeScanner = BarcodeScanning.getClient(builder.build());
		}

		@Override
		public void stop() {
			super.stop();
			// The scanner is closed after the base processor stops.
			barcodeScanner.close();
		}

		@Override
		protected Task<List<Barcode>> detectInImage(InputImage image) {
			return barcodeScanner.process(image);
		}

		@Override
		protected void onSuccess(List<Barcode> barcodes,GraphicOverlay graphicOverlay) {
			// Frames without barcodes are ignored, so scanning continues.
			if (barcodes.isEmpty())
				return;

			// Only the first detected barcode is used even when a frame contains several; it is
			// drawn on the overlay before the activity finishes.
			Barcode barcode = barcodes.get(0);
			graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));
			
			Intent i = new Intent();
			i.putExtra(RESULT_EXTRA_QRCODE, StringUtils.trim(barcode.getRawValue()));
			i.putExtra(RESULT_EXTRA_FORMAT, barcode.getFormat());
			i.putExtra(RESULT_EXTRA_TYPE, barcode.getValueType());
			setResult(RESULT_OK,i);
			finish();
		}

		@Override
		protected void onFailure(@NonNull Exception e) {
			// Failures are logged and reported, and the activity keeps scanning instead of
			// finishing.
			Timber.tag(TAG).e(e,"Barcode detection failed");
			FirebaseCrashlytics.getInstance().recordException(e);
		}

	}

}
