// Stand-in for the phone's settings page for the app (ACTION_APPLICATION_DETAILS_SETTINGS package:APP),
// where the person grants a permission by hand: it puts each runtime permission the manifest asks for
// that isn't granted, one by one (allow / deny), then the page closes and the app is back on the screen.
package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubhost.AppHost;

public final class AppSettings {
    private AppSettings() {}

    public static void plugIn() {
        AppHost.INTENT_HANDLERS.add(AppSettings::take);
    }

    static boolean take(AppHost host, Activity from, Intent i, int requestCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()) || i.getData() == null
                || !app.getPackageName().equals(i.getData().getSchemeSpecificPart())) return false;
        PackageManager pm = app.getPackageManager();
        List<String> asked = new ArrayList<>();
        Set<String> runtime = runtimePermissions();
        for (String p : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
            if (runtime.contains(p) && app.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) asked.add(p);
        System.out.println("-> the phone's settings page for the app: its permissions not granted "
                + asked.toString().replace("android.permission.", ""));
        for (int n = 0; n < asked.size(); n++) {
            String p = asked.get(n), closes = n == asked.size() - 1 ? "(the settings page closes: back to the app)" : null;
            host.ask("settings page: allow " + p.replace("android.permission.", "") + "?",
                    (h, a) -> { shadowOf(app).grantPermissions(p); if (closes != null) System.out.println(closes); },
                    (h, a) -> { shadowOf(app).denyPermissions(p); if (closes != null) System.out.println(closes); });
        }
        if (asked.isEmpty()) System.out.println("(the settings page closes: back to the app)");
        return true;
    }

    /** The platform's runtime permissions: those its own manifest gives the protection level dangerous. */
    static Set<String> runtimePermissions() throws Exception {
        String android = "http://schemas.android.com/apk/res/android";
        Set<String> out = new HashSet<>();
        XmlResourceParser x = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml");
        for (int t; (t = x.next()) != XmlPullParser.END_DOCUMENT; )
            if (t == XmlPullParser.START_TAG && x.getName().equals("permission") && (x.getAttributeIntValue(android, "protectionLevel", 0)
                    & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) out.add(x.getAttributeValue(android, "name"));
        return out;
    }
}
