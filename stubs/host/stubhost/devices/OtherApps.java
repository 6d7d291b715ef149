// Stand-in for the other apps on the phone that the app hands work to: WhatsApp is installed and takes
// its links (ACTION_VIEW https://api.whatsapp.com/...) and shared images (ACTION_SEND image/*), so
// the app's resolveActivity checks find it. What it is handed is shown by AppHost ("-> another app").
// The phone's media store (PhoneMedia) keeps the pictures the app shares.
package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class OtherApps {
    public static final ComponentName WHATSAPP = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");

    private OtherApps() {}

    public static void plugIn() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(WHATSAPP);
        IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
        link.addCategory(Intent.CATEGORY_DEFAULT);
        link.addDataScheme("https");
        link.addDataAuthority("api.whatsapp.com", null);
        pm.addIntentFilterForActivity(WHATSAPP, link);
        IntentFilter share = IntentFilter.create(Intent.ACTION_SEND, "image/*");
        share.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(WHATSAPP, share);
        Robolectric.buildContentProvider(PhoneMedia.class).create(MediaStore.AUTHORITY);
    }
}
