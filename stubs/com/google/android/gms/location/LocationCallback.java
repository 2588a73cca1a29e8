// Stand-in for Google Play services' LocationCallback: receives the locations the fused client stand-in delivers.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
