/*
 * Drives the sleep timer screen under Robolectric once music is already playing. Tests set the
 * hour and minute pickers, press the one button that both sets and cancels, and move the main
 * looper clock. They then check the remaining-time text, the button label, toasts and which
 * services still run. Other tests send a tick broadcast to a destroyed screen and restart the
 * timer service with a null intent, to show that neither starts a countdown.
 */
package com.z9.jur.armenianradiostations.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.launcher.Phone;
import com.z9.jur.armenianradiostations.service.CountDownTimerService;
import com.z9.jur.armenianradiostations.service.ForegroundMusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {
    private Phone phone;
    private SleepTimerActivity activity;
    private Button button;

    @Before
    public void setUp() {
        // Robolectric moves the clock a frame's 15 ms whenever a view asks for a frame, and playback
        // events from other threads change views at moments of their own, so a tick could come a
        // frame late and read a second short. With no frame delay only the test lets time pass.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        phone = new Phone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pressing forward on the main screen starts the music service, so the timer has playback
        // to stop; one test asserts it stops and another that a cancelled timer leaves it running.
        main.findViewById(R.id.layout_main_control_bar_ib_forward_button).performClick();
        phone.settle();
        activity = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        button = activity.findViewById(R.id.activity_sleep_timer_btn_set_or_cancel_timer);
    }

    @After
    public void tearDown() {
        // Stops every service still running, so no playback or countdown carries into the next
        // test.
        phone.stopAll();
    }

    /**
     * Sets both pickers and then presses the button; pressed again while a timer runs, the same
     * button cancels it.
     */
    private void set(int hours, int minutes) {
        ((NumberPicker) activity.findViewById(R.id.activity_sleep_timer_np_timer_hours)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.activity_sleep_timer_np_timer_minutes_np)).setValue(minutes);
        button.performClick();
        phone.settle();
    }

    /**
     * Services are matched by fully qualified class name.
     */
    private boolean running(Class<?> serviceClass) {
        return phone.runningServices().contains(serviceClass.getName());
    }

    private String remaining() {
        return ((TextView) activity.findViewById(R.id.activity_sleep_timer_tv_remaining_time_text)).getText().toString();
    }

    @Test
    public void timerCountsDownAndStopsTheMusic() {
        set(0, 1);
        assertTrue(running(CountDownTimerService.class));
        assertEquals("Cancel", button.getText().toString());
        // One minute is 60 s, so after 10 s there are 50 s left, shown as 00:00:50 in hours,
        // minutes and seconds.
        shadowOf(getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals("00:00:50", remaining());
        // Another 51 s brings the total to 61 s, one second past the end, so the finish has surely
        // fired before the checks.
        shadowOf(getMainLooper()).idleFor(51, TimeUnit.SECONDS);
        phone.settle();
        assertFalse(running(ForegroundMusicService.class));
        assertFalse(running(CountDownTimerService.class));
        assertEquals("Radio stopped by the sleep timer", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00:00", remaining());
        assertEquals("Set", button.getText().toString());
    }

    @Test
    public void cancelStopsTheCountdown() {
        set(1, 30);
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // 1 h 30 min is 5400 s; one second later 5399 s are left, shown as 01:29:59.
        assertEquals("01:29:59", remaining());
        button.performClick();
        phone.settle();
        assertFalse(running(CountDownTimerService.class));
        assertEquals("Set", button.getText().toString());
        // Two hours is longer than the 90 minutes that were set, so a countdown that survived the
        // cancel would have ended and stopped the music.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.HOURS);
        phone.settle();
        assertEquals("00:00:00", remaining());
        assertTrue(running(ForegroundMusicService.class));
    }

    @Test
    public void zeroTimeIsRefused() {
        set(0, 0);
        assertFalse(running(CountDownTimerService.class));
        assertEquals("The minimum time is 1 minute!", ShadowToast.getTextOfLatestToast());
        assertEquals("Set", button.getText().toString());
    }

    @Test
    public void closedScreenNoLongerGetsTicks() {
        // Builds a second timer screen and destroys it at once; the field then points at that
        // destroyed screen.
        ActivityController<SleepTimerActivity> controller = Robolectric.buildActivity(SleepTimerActivity.class).setup();
        controller.pause().stop().destroy();
        activity = controller.get();
        Intent tick = new Intent("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE");
        // 3725000 ms is 3725 s, so a live receiver would show 01:02:05 instead of zeros.
        tick.putExtra("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE_MILLISECONDS", 3725000L);
        // The broadcast is delivered synchronously on this thread, so the check on the next line
        // sees any effect.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(tick);
        assertEquals("00:00:00", remaining());
    }

    @Test
    public void timerServiceRestartedWithNoIntentStaysIdle() {
        CountDownTimerService service = Robolectric.buildService(CountDownTimerService.class).create().get();
        // A null intent is what Android passes when it restarts a sticky service; the service must
        // not start counting.
        service.onStartCommand(null, 0, 1);
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        // After a full minute the screen from setUp still reads zero, so no countdown began.
        assertEquals("00:00:00", remaining());
    }
}
