package stubhost.devices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's Google Play services app, which is installed on a phone and absent from
 * Robolectric's package manager (a Robolectric shadow of GoogleApiAvailability, named in
 * src/test/resources/robolectric.properties): the availability check finds it present, so the
 * scanners start their camera rather than show "won't run without Google Play services".
 */
@Implements(GoogleApiAvailability.class)
public class PlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
