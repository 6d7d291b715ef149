// Stand-in for Google's place search screen (the Places SDK's autocomplete activity: another app's
// screen that needs Google's servers). When the app opens it, the person types the place they mean
// with `place NAME @ LAT,LNG` (or `place cancel`), and it is handed back to the app through the same
// activity result the real screen gives: RESULT_OK with the Place under "places/selected_place".
package stubhost.devices;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import stubhost.AppHost;

public final class PlacePicker {
    static final String EXTRA_PLACE = "places/selected_place";

    private static Activity from;
    private static Intent pending;
    private static int requestCode = -1;

    private PlacePicker() {}

    /** The result data the place search screen returns for a picked place. */
    public static Intent result(String name, double latitude, double longitude) {
        Place place = Place.builder().setId("stub-" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-"))
                .setDisplayName(name).setLocation(new LatLng(latitude, longitude)).build();
        return new Intent().putExtra(EXTRA_PLACE, place);
    }

    static boolean isPlaceSearch(Intent i) {
        return i.getComponent() != null && i.getComponent().getClassName().endsWith("PlaceAutocompleteActivity");
    }

    public static void plugIn() {
        AppHost.INTENT_HANDLERS.add((host, activity, intent, code) -> {
            if (!isPlaceSearch(intent)) return false;
            from = activity;
            pending = intent;
            requestCode = code;
            System.out.println("(place search is open: type  place NAME @ LAT,LNG  or  place cancel)");
            return true;
        });
        AppHost.COMMANDS.put("place", (host, args) -> {
            if (pending == null) throw new IllegalStateException("the place search is not open");
            Intent asked = pending;
            pending = null;
            if (args.equals("cancel")) {
                host.reply(from, asked, requestCode, Activity.RESULT_CANCELED, null);
                return;
            }
            int at = args.lastIndexOf('@');
            if (at < 0) throw new IllegalArgumentException("place NAME @ LAT,LNG");
            String[] ll = args.substring(at + 1).trim().split("\\s*,\\s*");
            host.reply(from, asked, requestCode, Activity.RESULT_OK,
                    result(args.substring(0, at).trim(), Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
        });
    }
}
