// Stand-in for the maps app on the phone: it is installed and takes turn-by-turn navigation links
// (ACTION_VIEW google.navigation:q=LAT,LNG), so the app's resolveActivity check finds it. What it is
// handed is shown by AppHost ("-> another app").
package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class MapsApp {
    public static final ComponentName MAPS = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

    private MapsApp() {}

    public static void plugIn() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(MAPS);
        IntentFilter navigate = new IntentFilter(Intent.ACTION_VIEW);
        navigate.addCategory(Intent.CATEGORY_DEFAULT);
        navigate.addDataScheme("google.navigation");
        pm.addIntentFilterForActivity(MAPS, navigate);
    }
}
