// Stand-in for the phone's alarm manager in the start command: an alarm the app sets (AlarmManager
// set/setRepeating, e.g. AuthSuccessDashboard.startAlert) goes off once its time has come, by the wall
// clock for RTC alarms and by the phone's clock for ELAPSED ones, sending its PendingIntent (a broadcast
// to OfflineSyncBroadcastReceiver) and, for a repeating one, coming back after its interval. The phone
// looks for alarms that fall due each second while time passes, that is on "wait SECONDS".
package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

public final class Alarms {
    private Alarms() {}

    public static void plugIn() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(shadowOf(am).getScheduledAlarms())) {
                    boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
                    if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) shadowOf(am).fireAlarm(a);
                }
                main.postDelayed(this, 1000);
            }
        });
    }
}
