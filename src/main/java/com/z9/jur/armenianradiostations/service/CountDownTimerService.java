/*
 * Runs a sleep timer as a started service. Each start command carries a duration in milliseconds:
 * a positive value restarts a countdown that ticks once a second, and 0 cancels it. Every tick
 * sends the remaining milliseconds as a local broadcast. When the countdown ends, the service
 * tells the music service to stop if that service is running, broadcasts 0 remaining, and stops
 * itself.
 */
package com.z9.jur.armenianradiostations.service;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.z9.jur.armenianradiostations.util.ServiceUtils;

public class CountDownTimerService extends Service {

    /**
     * Holds the one active countdown and is null until the first positive start. A replacement
     * always cancels the old timer first, so two countdowns never tick at the same time.
     */
    private CountDownTimer countDownTimer = null;

    /**
     * Runs from onFinish. The stop-music broadcast and the toast happen only while the music
     * service is running. The zero-remaining broadcast goes out in either case, so listeners
     * always get a final 0 before the service stops.
     */
    private void finishSleepTimer() {

        if(ServiceUtils.isServiceRunning(ForegroundMusicService.class, CountDownTimerService.this)) {

            Intent intent = new Intent("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE");
            intent.putExtra("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE_STOP_MUSIC", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            Toast.makeText(CountDownTimerService.this, "Radio stopped by the sleep timer", Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE");
        intent.putExtra("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE_MILLISECONDS", 0);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        stopSelf();


    }

    /**
     * A positive value replaces any running countdown. For example, 90000 gives onTick roughly
     * every 1000 ms with values falling from about 90000 toward 0, then onFinish. Exactly 0
     * cancels the current countdown without sending anything. A negative value matches neither
     * branch and leaves any running countdown untouched.
     */
    public void startCountDown(long millisecondFromFuture) {


        if(millisecondFromFuture > 0) {

            if(countDownTimer !=null) {

                countDownTimer.cancel();
            }


            countDownTimer = new CountDownTimer(millisecondFromFuture, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    Intent intent = new Intent("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE");
                    intent.putExtra("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE_MILLISECONDS", millisUntilFinished);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }

                @Override
                public void onFinish() {

                   finishSleepTimer();

                }
            };

            countDownTimer.start();

        } else {

            if(millisecondFromFuture == 0) {

                if(countDownTimer !=null) {

                    countDownTimer.cancel();
                }

            }

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {

        if(countDownTimer !=null) {

            countDownTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An absent extra, or no intent when the system restarts the service, reads as 0, which
        // cancels a countdown rather than starting one.
        long milliseconds = intent == null ? 0 : intent.getLongExtra("milliseconds", 0);

        startCountDown(milliseconds);

        return super.onStartCommand(intent, flags, startId);
    }
}
