/*
 * Holds the activity it was given so that activity can be finished before the process ends.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * On an uncaught exception it schedules SplashScreen with a "crash" extra, then ends the process so
 * the app restarts.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Intent intent = new Intent(activity, SplashScreen.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Built on the application context from AppController, so the restart does not depend on
        // the crashing activity; FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                AppController.getInstance().getBaseContext(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager mgr = (AlarmManager) AppController.getInstance().getBaseContext()
                .getSystemService(Context.ALARM_SERVICE);
        // The alarm is held by the system, so it fires 100 ms later by wall clock even after the
        // exit below.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        activity.finish();
        // Ends the process at once with status 2; the exception never reaches the default handler.
        System.exit(2);
    }
}
