// Stand-in for Google Play services location (com.google.android.gms.location.LocationSettingsResponse).
package com.google.android.gms.location;

/** Result of a successful location settings check. */
public class LocationSettingsResponse {
}
