package stubhost.devices;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the location-settings check of Google Play services (LocationServices.SettingsApi,
 * whose implementation in play-services-location 17.0.0 is the class shadowed here; a Robolectric
 * shadow named in src/test/resources/robolectric.properties). On a phone Play services answers from
 * the phone's location providers; here the answer comes from the phone's LocationManager: with GPS
 * or network location on, the settings are satisfied, else they need the user to turn location on.
 */
@Implements(className = "com.google.android.gms.internal.location.zzbk")
public class LocationSettings {

    @Implementation
    protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(gps, network, false,
                lm.getAllProviders().contains(LocationManager.GPS_PROVIDER),
                lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER), false);
        Status status = new Status(gps || network ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED);
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status, states));
    }
}
