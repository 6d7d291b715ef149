// Stand-in for the phone's alarm manager in the start command: an alarm the app sets (AlarmManager
// set/setRepeating, e.g. AuthSuccessDashboard.startAlert) goes off when the phone's clock reaches it,
// sending its PendingIntent (a broadcast to OfflineSyncBroadcastReceiver) and, for a repeating one,
// coming back after its interval. The clock moves on "wait SECONDS" (and a little with each tap).
package stubhost.devices;

import org.robolectric.shadows.ShadowAlarmManager;

public final class Alarms {
    private Alarms() {}

    public static void plugIn() {
        ShadowAlarmManager.setAutoSchedule(true);
    }
}
