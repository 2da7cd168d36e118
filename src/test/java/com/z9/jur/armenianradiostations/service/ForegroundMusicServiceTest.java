/*
 * Tests the foreground music service through the main screen and through its notification. Setup
 * opens the main screen and presses forward to start playback. Helpers inflate the notification's
 * content view into real views, so tests can click its buttons and read its play/pause icon. The
 * current station is read from shared preferences. The tests cover buffering to ready,
 * notification controls that follow the search filter, pausing for a ringing call or noisy audio,
 * ignoring the sleep timer once stopped, and stopping on a playback error.
 */
package com.z9.jur.armenianradiostations.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.activity.MainActivity;
import com.z9.jur.armenianradiostations.launcher.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ForegroundMusicServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Phone phone;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        phone = new Phone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.layout_main_control_bar_ib_forward_button).performClick();
        phone.settle();
    }

    @After
    public void tearDown() {
        // The main screen is taken through its lifecycle to destroy before the remaining services
        // are stopped.
        controller.pause().stop().destroy();
        phone.stopAll();
    }

    private ForegroundMusicService service() {
        return (ForegroundMusicService) phone.service(ForegroundMusicService.class);
    }

    private View notificationButtons() {
        // Notification id 1 is the one the service posts. Applying its content view builds a fresh
        // view tree on each call, so the helpers below always read the latest state.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification.contentView.apply(context, null);
    }

    private void press(int buttonId) {
        notificationButtons().findViewById(buttonId).performClick();
        phone.settle();
    }

    private int playPauseIcon() {
        ImageView button = notificationButtons().findViewById(R.id.notification_small_player_play_pause_button);
        // The resource id the drawable was loaded from lets the icon be compared with R.drawable
        // constants.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE; this is the file that holds the current station's name and
        // address id.
        return context.getSharedPreferences("ArmenianRadioOnline", 0);
    }

    @Test
    public void streamsTheStationUntilReadyAndHidesTheLoadingBar() throws InterruptedException {
        View loadingBar = activity.findViewById(R.id.layout_main_control_bar_pb_loading_bar);
        assertEquals(View.VISIBLE, loadingBar.getVisibility());
        // The private player field is read by reflection to watch its playback state.
        ExoPlayer player = ReflectionHelpers.getField(service(), "player");
        // Polls at most 100 rounds and stops early once the player is ready; the assert after the
        // loop catches a timeout.
        for (int i = 0; i < 100 && player.getPlaybackState() != Player.STATE_READY; i++) {
            phone.pass(100);
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(View.GONE, loadingBar.getVisibility());
        assertEquals(R.drawable.exo_controls_pause, playPauseIcon());
    }

    @Test
    public void notificationButtonsMoveOverTheListOnScreenPauseAndExit() {
        ((SearchView) ((Toolbar) activity.findViewById(R.id.activity_main_toolbar_menu)).getMenu()
                .findItem(R.id.menu_search).getActionView()).setQuery("van", true);
        press(R.id.notification_small_player_rewind_button);
        assertEquals("Radio Yerevan FM", preferences().getString("CURRENT_RADIO_STATION_NAME", ""));
        press(R.id.notification_small_player_forward_button);
        assertEquals("Radio Van", preferences().getString("CURRENT_RADIO_STATION_NAME", ""));
        press(R.id.notification_small_player_forward_button);
        assertEquals("Radio Yerevan FM", preferences().getString("CURRENT_RADIO_STATION_NAME", ""));
        press(R.id.notification_small_player_play_pause_button);
        assertTrue(ForegroundMusicService.isPaused());
        assertEquals(R.drawable.exo_controls_play, playPauseIcon());
        // The screen's own play/pause button must also show the play icon, so both views follow
        // the paused state.
        assertEquals(R.drawable.ic_play_button, shadowOf(((ImageView) activity.findViewById(
                R.id.layout_main_control_bar_ib_play_pause_button)).getDrawable()).getCreatedFromResId());
        press(R.id.notification_small_player_play_pause_button);
        assertFalse(ForegroundMusicService.isPaused());
        press(R.id.notification_small_player_exit_button);
        // The exit button leaves no service running.
        assertTrue(phone.runningServices().isEmpty());
    }

    @Test
    public void ringingCallAndNoisyAudioPause() {
        // A ringing call state set through the telephony shadow should pause playback once events
        // settle.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        phone.settle();
        assertTrue(ForegroundMusicService.isPaused());
        press(R.id.notification_small_player_play_pause_button);
        assertFalse(ForegroundMusicService.isPaused());
        // A system-wide noisy-audio broadcast, such as headphones being unplugged, pauses playback
        // again after the notification resumed it.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        phone.settle();
        assertTrue(ForegroundMusicService.isPaused());
    }

    @Test
    public void stoppedServiceNoLongerHearsTheSleepTimer() {
        // Keeps the instance from before the play/pause press, so the later check looks at that
        // same object.
        ForegroundMusicService stopped = service();
        activity.findViewById(R.id.layout_main_control_bar_ib_play_pause_button).performClick();
        phone.settle();
        Intent intent = new Intent("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE");
        intent.putExtra("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE_STOP_MUSIC", true);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
        // The stop-music broadcast must not make the old instance call stopSelf.
        assertFalse(shadowOf(stopped).isStoppedBySelf());
    }

    @Test
    public void playbackErrorStopsTheService() throws InterruptedException {
        // Stops the service from setUp, so the final check sees only the one started here.
        phone.stopAll();
        // an address that can't be opened
        preferences().edit().putInt("CURRENT_RADIO_STATION_URL_ADDRESS_ID", R.string.app_name).apply();
        context.startService(new Intent(context, ForegroundMusicService.class));
        phone.settle();
        // Polls at most 50 rounds until no service is left running.
        for (int i = 0; i < 50 && !phone.runningServices().isEmpty(); i++) {
            phone.pass(100);
        }
        assertTrue(phone.runningServices().isEmpty());
    }
}
