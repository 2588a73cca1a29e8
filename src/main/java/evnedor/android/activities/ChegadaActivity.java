/*
 * Shows a map of arrival gates (portarias) passed in the launching intent and follows the device's
 * position as a background location service reports it. Location work waits for both the map
 * callback and the first layout pass; whichever arrives second, under syncLoad, calls
 * startLocation. That step checks permissions, draws a marker and a distance circle per gate,
 * connects a Google API client, checks location settings and then starts service updates. Position
 * broadcasts update circles, snippets, the info text and the camera, while result broadcasts can
 * end the screen. Leaving stops the location service, and leaving by cancel first sends one
 * placeholder update.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.exceptions.MapsConnectionFailedException;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.EvneDorServiceConnection;
import evnedor.android.service.LocationService;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.Portaria;
import evnedor.android.widget.FontAwesomeButton;
import evnedor.commons.utils.StringUtils;
import evnedor.core.net.OperationResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ChegadaActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ViewTreeObserver.OnGlobalLayoutListener {

	private static final String TAG = "ChegadaActivity";

	private GoogleMap map;
	private GoogleApiClient googleLocationApiClient;
	private Location lastLocation;
	/**
	 * Gates keyed by id, built in onCreate from the "portarias" JSON extra; stays null when the
	 * intent has no extras.
	 */
	private Map<Long, Portaria> portarias;
	/**
	 * Radius in meters used for each circle and for the near/far test in setLocation; onCreate
	 * replaces the 3000 default with the "distancia" extra, which Bundle.getInt reads as 0 when
	 * absent.
	 */
	private int minDistance = 3000;

	/**
	 * Lock shared by onMapReady and onGlobalLayout so map and layoutDone are read and written
	 * together.
	 */
	private final Object syncLoad = new Object();
	private boolean layoutDone;
	private RelativeLayout rlTitle;
	private RelativeLayout rlChegada;
	private FontAwesomeButton btBack;
	private FontAwesomeButton btTipoChegada;
	private TextView tvInfo;
	/**
	 * Markers and circles keyed by gate id; both maps are created in startLocation and stay null
	 * until it runs, which setLocation checks before using them.
	 */
	private Map<Long, Marker> markers;
    private Map<Long, Circle> minDistanceCircle;
    private Button btPanico;
	private Button btCancelarPanico;
	private boolean showPanicButton;

	/**
	 * Request codes that route results back to onActivityResult and onRequestPermissionsResult.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 1;
	private static final int REQUEST_LOCATION_PERMISSION = 2;
	private static final int REQUEST_BACKGROUND_PERMISSION = 3;

	private ResultBroadcastReceiver resultReceiver;
	private SetLocationBroadcastReceiver setLocationReceiver;
	/**
	 * Lets doUnbindService unbind only after a bind and only once.
	 */
	private boolean mIsBound;
	private EvneDorServiceConnection service;
	/**
	 * Arrival id from the "chegada" extra, passed to LocationService and to the cancel update in
	 * finalizar.
	 */
	private long chegada;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chegada);

		try {
			// The message service is started before it is bound, so it does not depend only on
			// this binding.
			MessageService.startService(this);
			//inicializa o serviço de mensagens
			service = new EvneDorServiceConnection();
			doBindService();
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			layoutDone = false;
			lastLocation = null;
			rlChegada = findViewById(R.id.rlChegada);
			// First layout pass calls onGlobalLayout, which removes this listener and marks the
			// layout as done.
			rlChegada.getViewTreeObserver().addOnGlobalLayoutListener(this);
			rlTitle = findViewById(R.id.rlTitle);
			btBack = findViewById(R.id.btBack);
			btTipoChegada = findViewById(R.id.btTipoChegada);
			tvInfo = findViewById(R.id.tvInfo);
			btPanico = findViewById(R.id.btPanico);
			btCancelarPanico = findViewById(R.id.btCancelarPanico);
			btBack.setOnClickListener(this::onBackClick);
			btPanico.setOnClickListener(this::onPanicoClick);
			btCancelarPanico.setOnClickListener(this::onCancelarPanicoClick);

			// Keeps the display awake while tracking; onDestroy clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			Bundle b = getIntent().getExtras();
			if (b != null) {
				// Each array element must carry id, nome, latitude and longitude; a parse failure
				// jumps to the outer catch and skips the receivers and the map setup below.
				JsonArray jsonArray = JsonParser.parseString(b.getString("portarias")).getAsJsonArray();

				portarias = new HashMap<>();

				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject jsonObject = jsonArray.getAsJsonObject(i);
					long id = jsonObject.getAsLong("id");
					Portaria portaria = new Portaria(
							id,
							jsonObject.getAsString("nome"),
							new LatLng(jsonObject.getAsDouble("latitude"), jsonObject.getAsDouble("longitude"))
					);

					portarias.put(id, portaria);
				}

				chegada = b.getLong("chegada");
				String icone = b.getString("icone");
				btTipoChegada.setFaIcon(this, icone);
				minDistance = b.getInt("distancia");
				showPanicButton = b.getBoolean("showPanicButton", false);
				// Color strings from the extras; aplicaPersonalizacao logs bad values and leaves
				// the layout colors unchanged.
				aplicaPersonalizacao(b.getString("bgColor"), b.getString("fgColor"));
			}

			btPanico.setVisibility(showPanicButton ? View.VISIBLE : View.GONE);
			btCancelarPanico.setVisibility(View.GONE);

			LocationService.startService(this, chegada, new ArrayList<>(portarias.values()));

			resultReceiver = new ResultBroadcastReceiver();
			// Both receivers are not exported, so only broadcasts from this app reach them; the
			// actions come from EvneDorUtils for this context.
			ActivityCompat.registerReceiver(this, resultReceiver, new IntentFilter(EvneDorUtils.getBroadcastLocationUpdate(this)), ContextCompat.RECEIVER_NOT_EXPORTED);

			setLocationReceiver = new SetLocationBroadcastReceiver();
			ActivityCompat.registerReceiver(this, setLocationReceiver, new IntentFilter(EvneDorUtils.getBroadcastSetLocation(this)), ContextCompat.RECEIVER_NOT_EXPORTED);

			if (mapFragment != null) {
				// Map loads asynchronously and arrives in onMapReady.
				mapFragment.getMapAsync(this);
			}
		} catch (Throwable t) {
			Timber.tag(TAG).e(t, "Falha na inicialização");
		}
	}

	private void doBindService() {
		bindService(new Intent(this, MessageService.class), service, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	@Override
	protected void onDestroy() {
		// Receivers are null when onCreate failed before registering them, so only registered ones
		// are unregistered.
		if (resultReceiver != null) {
			this.unregisterReceiver(resultReceiver);
		}

		if (setLocationReceiver != null) {
			this.unregisterReceiver(setLocationReceiver);
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		doUnbindService();
		super.onDestroy();
	}

	private void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(service);
			mIsBound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarted on each resume so messaging runs while the screen is visible.
		MessageService.startService(this);
	}

	@Override
	public void onBackPressed() {
		// System back behaves like the on-screen back button: a cancelled finish.
		finalizar(Activity.RESULT_CANCELED);
	}

	public void onBackClick(View v) {
		finalizar(Activity.RESULT_CANCELED);
	}

	/**
	 * Stops tracking first, so no further updates follow; only the cancel path sends the
	 * placeholder update, and RESULT_OK comes from onResponseReceived.
	 */
	private void finalizar(int result) {
		stopLocation();

		if (result == Activity.RESULT_CANCELED) {
			JsonArray jsonArray = getSingleResultJson();
			EvneDorClient.getInstance().sendLocationUpdate(this, chegada, jsonArray, false, true);
		}

		setResult(result);
		finish();
	}

	public void onPanicoClick(View view) {
		// Raises the alert flag in LocationService and swaps which of the two buttons is visible;
		// the cancel handler does the reverse.
		LocationService.setAlertaAcionado(this, true);
		btPanico.setVisibility(View.GONE);
		btCancelarPanico.setVisibility(View.VISIBLE);
	}

	public void onCancelarPanicoClick(View view) {
		LocationService.setAlertaAcionado(this, false);
		btCancelarPanico.setVisibility(View.GONE);
		btPanico.setVisibility(View.VISIBLE);
	}

	@NonNull
	private JsonArray getSingleResultJson() {
		JsonArray jsonArray = new JsonArray();

		JsonObject portaria = new JsonObject();
		portaria.addProperty("id", 0);
		portaria.addProperty("distancia", -1);

		jsonArray.add(portaria);

		return jsonArray;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Acts only when at least two results came back; both must be granted to start, otherwise
		// a cancellable dialog is shown.
		if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length >= 2) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				startLocation();
			} else {
				String msg = getString(R.string.liberar_localizacao, AndroidUtils.getApplicationName(this));
				// Dismissing the dialog closes the screen as cancelled.
				DialogInterface.OnCancelListener listener = d -> finalizar(Activity.RESULT_CANCELED);
				showDialog(msg, listener);
			}
		}
	}

	private void showDialog(String msg, DialogInterface.OnCancelListener listener) {
		showDialog(new AlertDialog.Builder(this)
				.setCancelable(true)
				.setOnCancelListener(listener)
				.setMessage(msg));
	}
	private void showDialog(AlertDialog.Builder builder) {
		// Posted to the UI thread because callers may run off it; a failure to show is logged.
		runOnUiThread(() -> {
			try {
				builder.show();
			} catch (Throwable t) {
				Timber.tag(TAG).e(t, "show dialog failed");
			}
		});
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Paired with onGlobalLayout: each sets its half and calls checkAllLoaded, so
		// startLocation runs when the second one arrives.
		synchronized (syncLoad){
			map = googleMap;
			checkAllLoaded();
		}
	}

	@Override
	public void onGlobalLayout() {
		synchronized (syncLoad){
			if(!layoutDone){
				layoutDone = true;
				// Later layouts are ignored here; orientation changes use their own one-shot
				// listener.
				CompatibilityUtils.removeOnGlobalLayoutListener(rlChegada.getViewTreeObserver(), this);
				checkAllLoaded();
			}
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// A one-shot listener re-frames the camera once the new layout has been measured.
		rlChegada.getViewTreeObserver().addOnGlobalLayoutListener(new OrientationChangeOnGlobalLayoutListener());
		super.onConfigurationChanged(newConfig);
	}

	private void checkAllLoaded() {
		// Needs the map, a finished layout and at least one gate; with no gates nothing is drawn
		// or tracked.
		if (map != null && layoutDone && portarias != null && !portarias.isEmpty()) {
			startLocation();
		}
	}

	private void stopLocation() {
		LocationService.stopService(this);
		if (googleLocationApiClient != null) {
			try {
				if (googleLocationApiClient.isConnected()) {
					googleLocationApiClient.disconnect();
				}
			}catch (Throwable t){
				Timber.tag(TAG).e(t,"stop location failed");
			}
		}
	}

	private void startLocation() {
		try {
			if (CompatibilityUtils.checkLocationPermission(this)) {
				// The my-location layer requires the permission checked just above.
				map.setMyLocationEnabled(true);
				map.setTrafficEnabled(true);
				map.getUiSettings().setMapToolbarEnabled(false);
				markers = new HashMap<>();
				minDistanceCircle = new HashMap<>();
				for(Map.Entry<Long, Portaria> entry : portarias.entrySet()){
					Portaria portaria = entry.getValue();
					Marker marker = map.addMarker(
							new MarkerOptions()
								.position(portaria.getLocation())
							    .title(portaria.getNome())
					);
					if(marker != null) {
						// Maps keeps only one info window open at a time, so after the loop the
						// last gate drawn has its window open.
						marker.showInfoWindow();
						markers.put(portaria.getId(), marker);
					}

                    // Circle radius is minDistance meters, drawn as a translucent blue fill with
                    // no outline.
                    CircleOptions circleOptions = new CircleOptions()
                            .center(portaria.getLocation())
                            .radius(minDistance)
                            .fillColor(Color.argb(50, 0, 0, 255))
                            .strokeWidth(0f);

                    Circle circle = map.addCircle(circleOptions);
                    minDistanceCircle.put(portaria.getId(), circle);

				}

				fitToMinDistance();

				// The client is used for its onConnected callback, which continues with the
				// settings check.
				googleLocationApiClient = new GoogleApiClient.Builder(this)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();

				googleLocationApiClient.connect();

				// Background permission is asked only after foreground permission holds, and only
				// on Android 10 and later.
				checkBackgroundLocationPermission();
			} else {
				requestLocationPermission();
			}
		} catch (Throwable t) {
			Timber.tag(TAG).e(t);
			FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	private void checkBackgroundLocationPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
				!CompatibilityUtils.checkBackgroundLocationPermission(this)){
			CompatibilityUtils.requestBackgroundLocationPermission(this, REQUEST_BACKGROUND_PERMISSION);
		}
	}
	private void requestLocationPermission() {
		CompatibilityUtils.requestLocationPermission(this, REQUEST_LOCATION_PERMISSION);
	}

	/**
	 * Frames the camera around the full extent of every circle with 20 dp padding; it is skipped
	 * until startLocation has created the circles.
	 */
	private void fitToMinDistance() {
		if(map != null && minDistanceCircle != null) {
			LatLngBounds bounds;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			for (Map.Entry<Long, Circle> pair : minDistanceCircle.entrySet()) {
				Circle circle = pair.getValue();
				LatLngBounds circleBounds = getCircleBounds(circle.getCenter(), circle.getRadius());
				builder.include(circle.getCenter())
						.include(circleBounds.northeast)
						.include(circleBounds.southwest);
			}
			bounds = builder.build();
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dipToPixels(20)));
		}
	}

	/**
	 * Converts a radius in meters to degree offsets around center; for 3000 m, lat = 3000/6378000
	 * × 57.2958 ≈ 0.02695°, and at latitude 60° cos is 0.5, giving lng ≈ 0.0539°.
	 */
	private LatLngBounds getCircleBounds(LatLng center, double radius) {
		double earthRadius = 6378000; // in meters

		//radius to degrees
		double lat = (radius / earthRadius) * (180 / Math.PI);
		double lng = lat / Math.cos(center.latitude * Math.PI / 180);

		double northBoundary = center.latitude + lat;
		double eastBoundary = center.longitude + lng;
		double southBoundary = center.latitude - lat;
		double westBoundary = center.longitude - lng;

		LatLng northeast = new LatLng(northBoundary, eastBoundary);
		LatLng southwest = new LatLng(southBoundary, westBoundary);

		return new LatLngBounds.Builder().include(northeast).include(southwest).build();
	}

	/**
	 * Once connected, asks the service for the last known position, then checks the device
	 * location settings.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		try {
			if (CompatibilityUtils.checkLocationPermission(this)) {
				LocationService.getLastLocation(this);
				requestSettings();
			} else {
				requestLocationPermission();
			}
		} catch (Throwable t) {
			Timber.tag(TAG).e(t);
		}
	}

	/**
	 * Applies one gate's distance update; e.g. with minDistance 3000 and distancia 1200 the circle
	 * is hidden and the snippet shows the formatted 1200 m, while 3500 would show the circle and
	 * clear the snippet.
	 */
	private void setLocation(long portariaId, Location location, int distancia) {
		Timber.tag(TAG).d(portariaId+" => " + distancia + "m " + location);

		if (minDistanceCircle != null && portarias != null){
			Circle circle = minDistanceCircle.get(portariaId);
			Portaria portaria = portarias.get(portariaId);

			// Updates for ids without both a circle and a gate are dropped, including the 0 id a
			// broadcast without "portaria" yields.
			if(circle != null && portaria != null) {

				portaria.setDistancia(distancia);

				if (markers != null) {
					Marker marker = markers.get(portariaId);
					if (marker != null) {
						if(distancia > minDistance) {
							circle.setVisible(true);
							marker.setSnippet(null);
						}else{
							circle.setVisible(false);
							marker.setSnippet(StringUtils.metersToDisplay(distancia));
						}
					}
				}

				Portaria proxima = null;

				for (Map.Entry<Long, Portaria> entry : portarias.entrySet()) {
					// Strict comparison keeps the first gate met in HashMap order when two
					// distances tie.
					if(proxima == null || proxima.getDistancia() > entry.getValue().getDistancia()) {
						proxima = entry.getValue();
					}
				}

				if(proxima != null){
					// The info text switches to the near message once the closest gate is within
					// minDistance.
					if(proxima.getDistancia() > minDistance) {
						tvInfo.setText(R.string.chegadas_info);
					}else{
						tvInfo.setText(R.string.chegadas_info_near);
					}

					Marker marker = markers.get(proxima.getId());
					if (marker != null) {
						marker.showInfoWindow();
					}
				}

				// Saved after refitting so an orientation change can re-frame on the latest
				// position.
				fitToPath(location);
				lastLocation = location;
			}
		}
	}

	/**
	 * Frames the current position together with a 50 m box around each gate, padded by 120 dp; a
	 * null location throws inside the try and is only logged.
	 */
	private void fitToPath(Location location) {
		try {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

			LatLngBounds bounds;
			LatLngBounds.Builder builder = new LatLngBounds.Builder().include(latLng);

			for (Map.Entry<Long, Portaria> pair : portarias.entrySet()) {
				Portaria portaria = pair.getValue();
				LatLngBounds circleBounds = getCircleBounds(portaria.getLocation(), 50);
				builder.include(portaria.getLocation())
						.include(circleBounds.northeast)
						.include(circleBounds.southwest);
			}
			bounds = builder.build();
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dipToPixels(120)));
		}catch (Throwable t){
			Timber.tag(TAG).e(t);
		}

	}

	private int dipToPixels(int dipValue) {
		// Converts dp to pixels with the screen density; at density 2.0, 20 dp gives 40 px, and
		// the cast truncates fractions.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
	}

	private void requestSettings() {

		// Uses the service's own request so the settings check matches the updates it will make;
		// setAlwaysShow asks for the settings dialog to always be shown.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(LocationService.LOCATION_REQUEST);
		builder.setAlwaysShow(true);

		Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

		result.addOnCompleteListener(task -> {
			try {
				// Rethrows the task's failure as ApiException; without one, updates start right
				// away.
				task.getResult(ApiException.class);
				startLocationUpdates();
			} catch (ApiException exception) {
				switch (exception.getStatusCode()) {
					// Only RESOLUTION_REQUIRED is acted on; other status codes leave updates
					// unstarted with nothing logged.
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						try {
							if (exception instanceof ResolvableApiException) {
								ResolvableApiException resolvable = (ResolvableApiException) exception;
								// The user's answer comes back in onActivityResult under
								// REQUEST_CHECK_SETTINGS.
								resolvable.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
							}
						} catch (IntentSender.SendIntentException ignored) {
						}
						break;
				}
			}
		});
	}

	private void startLocationUpdates() {
		if(CompatibilityUtils.checkLocationPermission(this)) {
			LocationService.startLocation(this);
		}else{
			requestLocationPermission();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Accepting starts updates; declining runs the settings check again, so the prompt repeats
		// until accepted or the screen is closed.
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					try {
						startLocationUpdates();
					}catch (Throwable t){
						Timber.tag(TAG).e(t);
					}
					break;
				case Activity.RESULT_CANCELED:
					try {
						requestSettings();
					}catch (Throwable t){
						Timber.tag(TAG).e(t);
					}
					break;
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// A failed connection is only reported to Crashlytics; the screen stays open without
		// location updates.
		FirebaseCrashlytics.getInstance().recordException(new MapsConnectionFailedException("maps api connection failed: "+connectionResult));
	}

	private void onResponseReceived(OperationResult result, String message) {
		// Success results and results without a message are ignored; "CHEGADA_FINALIZADA" closes
		// with RESULT_OK, which skips the cancel update in finalizar.
		if (result != OperationResult.SUCCESS && message != null) {
			if (message.equals("CHEGADA_FINALIZADA")) {
				finalizar(Activity.RESULT_OK);
			} else {
				Timber.tag(TAG).e(message);
			}
		}
	}

	private void aplicaPersonalizacao(String bgColor, String fgColor) {
		try {
			// Both colors are parsed before any is applied, so a bad value on either side leaves
			// all views uncolored rather than partly colored.
			int bg = Color.parseColor(bgColor);
			int fg = Color.parseColor(fgColor);

			rlTitle.setBackgroundColor(bg);
			btBack.setTextColor(fg);
			btTipoChegada.setTextColor(fg);
			tvInfo.setTextColor(fg);
		}catch (Throwable t){
			Timber.tag(TAG).e(t, "ChegadaActivity.aplicaPersonalizacao Falhou");
		}
	}

	/**
	 * Removes itself on first call so it handles exactly one layout after a configuration change.
	 */
	class OrientationChangeOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			CompatibilityUtils.removeOnGlobalLayoutListener(rlChegada.getViewTreeObserver(), this);
			// Prefers framing the last reported position; with none yet, falls back to the
			// circles' extent.
			if (map != null && layoutDone) {
				if(lastLocation != null) {
					fitToPath(lastLocation);
				}else{
					fitToMinDistance();
				}
			}
		}
	}

	class ResultBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "result" extra is passed on as -1 to OperationResult.get.
			byte result = intent.getByteExtra("result", (byte)-1);
			String message = intent.getStringExtra("message");
			onResponseReceived(OperationResult.get(result), message);
		}
	}

	class SetLocationBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras fall back to id 0, a null location and distance 0 before being handed
			// to setLocation.
			long id = intent.getLongExtra("portaria", 0);
			Location location = intent.getParcelableExtra("location");
			int distance = intent.getIntExtra("distance", 0);
			setLocation(id, location, distance);
		}
	}
}
