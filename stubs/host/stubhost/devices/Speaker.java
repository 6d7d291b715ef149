package stubhost.devices;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the phone's speaker: every sound the app plays (its raw resources, ringtones) is
 * accepted as a half-second clip and "played" by Robolectric's media player, so that
 * MediaPlayer.create and RingtoneManager.getRingtone give a player as on a phone.
 */
public class Speaker {

    public static void plugIn() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }
}
