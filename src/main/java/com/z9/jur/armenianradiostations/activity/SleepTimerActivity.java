/*
 * Lets the user pick a duration in hours and minutes, starts or stops CountDownTimerService with
 * it, and shows the remaining time the service broadcasts back. onCreate must call setContentView
 * before initViews, because initViews looks up the views. initViews sets up the pickers and the
 * button label, and registers the local receiver, which onDestroy unregisters. The button toggles
 * on whether the service is running: if it is, the service is stopped and the display is reset; if
 * not, the service is started with the chosen duration in milliseconds.
 */
package com.z9.jur.armenianradiostations.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.util.ServiceUtils;
import com.z9.jur.armenianradiostations.service.CountDownTimerService;

import java.util.concurrent.TimeUnit;

public class SleepTimerActivity extends AppCompatActivity implements View.OnClickListener {
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private TextView remainingTimeView;
    private Button setOrCancelButton;
    private Intent timerIntent;

    private void initViews() {
        this.hoursPicker = (NumberPicker) findViewById(R.id.activity_sleep_timer_np_timer_hours);
        this.minutesPicker = (NumberPicker) findViewById(R.id.activity_sleep_timer_np_timer_minutes_np);
        this.remainingTimeView = (TextView) findViewById(R.id.activity_sleep_timer_tv_remaining_time_text);
        this.setOrCancelButton = (Button) findViewById(R.id.activity_sleep_timer_btn_set_or_cancel_timer);
        // The pickers keep their default minimum of 0, so hours run from 0 to 24 and minutes from
        // 0 to 59.
        this.hoursPicker.setMaxValue(24);
        this.minutesPicker.setMaxValue(59);
        this.timerIntent = new Intent(getApplicationContext(), CountDownTimerService.class);
        this.setOrCancelButton.setOnClickListener(this);
        // The label follows the real service state, so reopening this screen while a timer runs
        // shows Cancel.
        if (ServiceUtils.isServiceRunning(CountDownTimerService.class, this)) {
            this.setOrCancelButton.setText(R.string.cancel);
        } else {
            this.setOrCancelButton.setText(R.string.set);
        }
        this.hoursPicker.setFormatter(new NumberPicker.Formatter() {
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        this.minutesPicker.setFormatter(new NumberPicker.Formatter() {
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // The receiver listens only on this action name, and the service must use the same name;
        // onDestroy removes this registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.timerReceiver, new IntentFilter("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE"));
    }

    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            long millisUntilFinished = intent.getLongExtra("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE_MILLISECONDS", 0);
            // Splits the milliseconds into hours, leftover minutes and leftover seconds; for
            // example 3,723,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3723 - 3720 = 3 seconds,
            // shown as "01:02:03".
            String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished), TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
            if (remainingTimeView != null) {
                remainingTimeView.setText(hms);
            }
            // A zero count, or an intent without the extra (which defaults to 0), means the timer
            // is over, so the button goes back to Set.
            if (millisUntilFinished <= 0) {
                setOrCancelButton.setText(R.string.set);
            }
        }
    };

    public void onClick(View view) {
        if (view.getId() == R.id.activity_sleep_timer_btn_set_or_cancel_timer) {
            String toastMessage = "";
            // A running service means this press cancels, and the method returns before any toast
            // is shown.
            if (ServiceUtils.isServiceRunning(CountDownTimerService.class, this)) {
                stopService(this.timerIntent);
                this.setOrCancelButton.setText(R.string.set);
                this.remainingTimeView.setText("00:00:00");
                return;
            }
            // The hours part is cast to long before the multiplication by 1000. For example, 1 h
            // 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms, and the largest choice, 24 h 59
            // min, gives 89,940,000 ms.
            long milliseconds = (((long) ((this.hoursPicker.getValue() * 60) * 60)) * 1000) + ((long) ((this.minutesPicker.getValue() * 60) * 1000));
            // When both pickers are at 0 the duration is 0, so no service starts and only the
            // warning toast appears.
            if (milliseconds > 0) {
                this.timerIntent.putExtra("milliseconds", milliseconds);
                startService(this.timerIntent);
                this.setOrCancelButton.setText(R.string.cancel);
                toastMessage = "Timer is started";
            } else {
                toastMessage = "The minimum time is 1 minute!";
            }
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        initViews();
    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.timerReceiver);
    }
}
