/*
 * Runs the splash screen and the sign-in screen against the Backend and checks which screen each
 * one starts next. startSplash lets three seconds of the splash pass so its version check begins.
 * With an allowed version the splash goes to MainActivity, or after a successful sign-in straight
 * to AuthSuccessDashboard; with a higher minimum it shows an update dialog. Sign-in posts the
 * credentials and either starts the dashboard or shows the server's error text. The posts run on
 * background threads, so awaitStart and waitFor poll between main-looper turns.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;

/** Job 1: start, version check and sign-in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Each test starts from the seeded data.
     */
    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    /**
     * Also resets after each test, so the raised paramvalue of the version test does not stay in
     * the data.
     */
    @After
    public void restoreStore() {
        Backend.reset();
    }

    /** Runs the main looper until cond holds (the posts run on real background threads). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Never asserts: after 15 seconds it just returns, and each caller checks the outcome
        // itself.
        for (long end = System.currentTimeMillis() + 15000; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Starts the splash and lets its logo animation finish, which starts the version check. */
    static SplashScreen startSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advances the main looper's clock by 3 seconds and runs every task that falls due,
        // including the end of the logo animation.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        return splash;
    }

    @Test
    public void newUserSignsInAndARestartSignsInByItself() throws Exception {
        SplashScreen splash = startSplash();
        // With no sign-in stored yet, the splash finishes and hands over to MainActivity.
        waitFor(splash::isFinishing);
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.mobile)).setText("9000000004");
        ((EditText) main.findViewById(R.id.password)).setText("sp123");
        ((Spinner) main.findViewById(R.id.role)).setSelection(Arrays.asList(MainActivity.ROLES).indexOf("sp"));
        main.findViewById(R.id.rel_login).performClick();
        Intent signedIn = awaitStart(main);
        assertEquals(AuthSuccessDashboard.class.getName(), signedIn.getComponent().getClassName());
        assertEquals("sp", signedIn.getStringExtra("role"));
        // incomingJSON carries the server's sign-in reply, and its data object holds the
        // provider's skill.
        assertEquals("Plumber", new JSONObject(signedIn.getStringExtra("incomingJSON")).getJSONObject("data").getString("skill"));

        // restart: the stored sign-in goes straight through
        SplashScreen again = startSplash();
        // The second splash starts the dashboard with the signed-in mobile, and the last login
        // request carries that same mobile.
        Intent direct = awaitStart(again);
        assertEquals(AuthSuccessDashboard.class.getName(), direct.getComponent().getClassName());
        assertEquals("9000000004", direct.getStringExtra("mobile"));
        assertEquals("9000000004", Backend.lastRequest("service/society/sp/login").get("mobile"));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.mobile)).setText("9000000004");
        ((EditText) main.findViewById(R.id.password)).setText("wrong");
        ((Spinner) main.findViewById(R.id.role)).setSelection(Arrays.asList(MainActivity.ROLES).indexOf("sp"));
        main.findViewById(R.id.rel_login).performClick();
        TextView error = main.findViewById(R.id.login_error);
        // The error view is filled once the reply reaches the main thread, so non-empty text marks
        // the end of the post.
        waitFor(() -> error.getText().length() > 0);
        assertEquals("Invalid mobile number or password", error.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The failed sign-in starts no screen and leaves no soc_sp file in the app's files.
        assertTrue(!main.getFileStreamPath("soc_sp").exists());
    }

    @Test
    public void aHigherMinimumVersionShowsTheUpdateDialog() throws Exception {
        JSONObject data = Backend.data();
        // 999.0 makes any installed version too old; the value is changed while holding the data
        // object's lock.
        synchronized (data) {
            data.put("paramvalue", "999.0");
        }
        SplashScreen splash = startSplash();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The positive button starts the store page for this package through a market: URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=com.pelnonix.society.societyserviceprovider", store.getDataString());
    }

    /**
     * Each poll consumes the next started intent, so the first non-null one is kept and returned;
     * the test fails if none arrives within waitFor's 15 seconds.
     */
    static Intent awaitStart(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen started", started[0]);
        return started[0];
    }
}
