// Stand-in for the phone's camera app (MediaStore.ACTION_IMAGE_CAPTURE): it takes a photo of what the
// person says is in front of it (`photo TEXT`, e.g. the digits on a water meter, drawn as a dark display
// on a light panel) and writes it as a JPEG to the EXTRA_OUTPUT address the app gave, or, when the app
// gave none, returns a small thumbnail Bitmap in the result's "data" extra; it returns RESULT_OK as the
// real camera app does (`photo cancel` returns RESULT_CANCELED).
package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.OutputStream;

import stubhost.AppHost;

public final class StillCamera {
    public static final ComponentName CAMERA_APP = new ComponentName("com.android.camera2", "com.android.camera.CaptureActivity");

    private static Activity from;
    private static Intent pending;
    private static int requestCode = -1;

    private StillCamera() {}

    /** Installs the camera app so that ACTION_IMAGE_CAPTURE resolves. */
    public static void install() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(CAMERA_APP);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            pm.addIntentFilterForActivity(CAMERA_APP, capture);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the picture the capture intent asks for and writes it to its EXTRA_OUTPUT; without one,
     * returns the result intent holding the thumbnail in "data" (else null).
     */
    public static Intent take(Context context, Intent capture, String subject) throws Exception {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(210, 210, 200));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(30, 30, 30));
        canvas.drawRect(80, 160, 560, 320, p);
        p.setColor(Color.rgb(230, 230, 230));
        p.setTextSize(96);
        canvas.drawText(subject, 110, 275, p);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (out == null) return new Intent().putExtra("data", Bitmap.createScaledBitmap(photo, 160, 120, true));
        try (OutputStream os = context.getContentResolver().openOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return null;
    }

    public static void plugIn() {
        install();
        AppHost.INTENT_HANDLERS.add((host, activity, intent, code) -> {
            if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) return false;
            from = activity;
            pending = intent;
            requestCode = code;
            System.out.println("(camera app is open: type  photo TEXT  to photograph something showing TEXT, or  photo cancel)");
            return true;
        });
        AppHost.COMMANDS.put("photo", (host, args) -> {
            if (pending == null) throw new IllegalStateException("the camera app is not open");
            Intent asked = pending;
            pending = null;
            if (args.equals("cancel")) {
                host.reply(from, asked, requestCode, Activity.RESULT_CANCELED, null);
                return;
            }
            Intent result = take(host.app, asked, args.isEmpty() ? "0000" : args);
            host.reply(from, asked, requestCode, Activity.RESULT_OK, result);
        });
    }
}
