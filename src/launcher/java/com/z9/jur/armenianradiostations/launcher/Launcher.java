/*
 * Turns each line of standard input into one action on the app, then prints the state that action
 * leaves. The screens list works as a back stack, and its last controller is the top activity;
 * every lookup by view id, row or menu goes through top(). For each command the code settles the
 * phone, dispatches, settles again, moves any started activity onto the stack, lets 300 ms pass
 * and prints, so delayed posts and service changes appear in the same printout. The Phone made in
 * run() owns service lifecycles and time for the whole session.
 */
package com.z9.jur.armenianradiostations.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.activity.MainActivity;
import com.z9.jur.armenianradiostations.activity.SleepTimerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric, its host here, and drives it with commands read from standard
 * input, one a line; after each it prints the screen. Not a test: JUnit is only how Robolectric
 * opens its sandbox. Commands: tap ID, row N, star N, menu ID, search [TEXT], pick ID VALUE,
 * notification ID, ring, unplug, wait SECONDS, back, open, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Robolectric's application for the sandbox; resources, system services and the shadows for
     * toasts, started activities and notifications all come from it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Back stack of open activities, oldest first. The last element is the top screen, and an
     * empty list means the app is closed.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Phone phone;
    /**
     * Number of toasts already printed, so print() shows each toast once even though the shadow
     * keeps every toast ever shown.
     */
    private int toastsSeen;

    public static void main(String[] args) {
        // Running the class through JUnit lets RobolectricTestRunner build the sandbox before
        // run() starts.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when run() ended without a failure, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Phone must exist before open(), because open() settles it.
        phone = new Phone();
        open();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            // As on a phone, the main thread runs what is due before the user's touch comes.
            phone.settle();
            try {
                // The first word is the command and the rest, if any, is its argument: "pick
                // some_id 5" gives "pick" and "some_id 5", while "back" gives "back" and an empty
                // argument.
                command(line.split(" ", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "");
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            // 300 ms of fake and real time pass so that work posted with a short delay after the
            // command runs before the screen is printed.
            phone.pass(300);
            print();
        }
        // Activities are torn down from the top of the stack downwards, and only then are services
        // stopped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        phone.stopAll();
    }

    private void command(String name, String argument) throws Exception {
        switch (name) {
            case "tap":
                // Views are found by their resource entry name, so "tap foo" needs an id named foo
                // in the top activity.
                top().findViewById(id(argument)).performClick();
                break;
            case "row":
                // Rows are numbered from 1 here; row() turns the number into a zero-based adapter
                // position.
                row(Integer.parseInt(argument)).performClick();
                break;
            case "star":
                RatingBar star = row(Integer.parseInt(argument)).findViewById(R.id.row_station_rb_favourite_star);
                // A down event and an up event at (5, 5) go through the bar's own touch handling,
                // so the rating changes as it would for a user rather than through setRating.
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    star.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
                }
                break;
            case "menu":
                menu().performIdentifierAction(id(argument), 0);
                break;
            case "search":
                ((SearchView) menu().findItem(R.id.menu_search).getActionView()).setQuery(argument, true);
                break;
            case "pick":
                String[] parts = argument.split(" ");
                ((NumberPicker) top().findViewById(id(parts[0]))).setValue(Integer.parseInt(parts[1]));
                break;
            case "notification":
                notificationButtons().findViewById(id(argument)).performClick();
                break;
            case "ring":
                // Only the shadow's call state changes; any listener the app has registered for
                // calls is told of the change.
                shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE))
                        .setCallState(TelephonyManager.CALL_STATE_RINGING, "+37410000000");
                break;
            case "unplug":
                application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                break;
            case "wait":
                // Seconds may be fractional: "wait 1.5" passes 1500 ms.
                phone.pass((long) (Double.parseDouble(argument) * 1000));
                break;
            case "back":
                // With no screen left, remove(-1) throws an IndexOutOfBoundsException that run()
                // prints.
                screens.remove(screens.size() - 1).pause().stop().destroy();
                break;
            case "open":
                open();
                break;
            default:
                System.out.println("! unknown command");
        }
        // Settling first lets click handlers posted on the main looper start their activities
        // before those starts are collected.
        phone.settle();
        startedActivities();
    }

    private void open() {
        // A second MainActivity is not stacked on one already showing; in that case open only
        // settles.
        if (screens.isEmpty() || !(top() instanceof MainActivity)) {
            screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        }
        phone.settle();
    }

    /** Opens the app's own activities on top, and reports a viewer's address. */
    private void startedActivities() {
        Intent intent;
        // Drains every activity start recorded since the last call. Anything other than
        // SleepTimerActivity is only printed with its action and data.
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SleepTimerActivity.class.getName())) {
                screens.add(Robolectric.buildActivity(SleepTimerActivity.class, intent).setup());
            } else {
                System.out.println("viewer opened: " + intent.getAction() + " " + intent.getData());
            }
        }
    }

    private Activity top() {
        if (screens.isEmpty()) {
            throw new IllegalStateException("no screen is open: use open");
        }
        // The check above throws when nothing is open, so each command reports the closed app
        // instead of an index error.
        return screens.get(screens.size() - 1).get();
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, which is turned into an error naming it.
        int id = application.getResources().getIdentifier(name, "id", application.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        return id;
    }

    /** Lays the list out tall enough to hold every row. */
    private RecyclerView list() {
        RecyclerView list = top().findViewById(R.id.activity_main_rv_radio_stations_list);
        // Measuring at 480 × 4000 with EXACTLY forces a layout pass that binds a holder for each
        // row; findViewHolderForAdapterPosition finds only rows that are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private View row(int number) {
        return row(list(), number);
    }

    private View row(RecyclerView list, int number) {
        // Row 1 is adapter position 0; a number below 1 or past the last row gives no holder and
        // throws.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(number - 1);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + number);
        }
        return holder.itemView;
    }

    private Menu menu() {
        return ((Toolbar) top().findViewById(R.id.activity_main_toolbar_menu)).getMenu();
    }

    private View notificationButtons() {
        // Only the notification posted with id 1 is read; a missing notification, or one without a
        // content view, counts as none.
        Notification notification = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        if (notification == null || notification.contentView == null) {
            throw new IllegalStateException("no player notification");
        }
        // Inflates the remote views into a fresh view tree on each call, so ids and drawables can
        // be read and buttons clicked.
        return notification.contentView.apply(application, null);
    }

    private void print() {
        // An empty stack prints the home screen line and skips the view dump.
        Activity top = screens.isEmpty() ? null : top();
        System.out.println("== " + (top == null ? "home screen (the app is closed)" : top.getClass().getSimpleName()));
        if (top != null) {
            views(top.findViewById(android.R.id.content));
        }
        if (top instanceof MainActivity) {
            // Rows and menu items are printed for MainActivity only, since list() and menu() look
            // up its views.
            RecyclerView list = list();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = row(list, i + 1);
                System.out.println("  row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_station_tv_station_name)).getText()
                        + " icon=" + drawable((ImageView) row.findViewById(R.id.row_station_iv_radio_icon))
                        + " star=" + (((RatingBar) row.findViewById(R.id.row_station_rb_favourite_star)).getRating() > 0 ? "full" : "empty"));
            }
            Menu menu = menu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Checkable items show [x] or [ ], and other items show just their name.
                System.out.println("  menu " + name(item.getItemId()) + (item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : ""));
            }
        }
        List<Toast> toasts = shadowOf(application).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The shadow toast's text is read by reflection from its field named text.
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        try {
            View buttons = notificationButtons();
            System.out.print("  notification:");
            for (String button : new String[]{"radio_icon", "rewind_button", "play_pause_button", "forward_button", "exit_button"}) {
                System.out.print(" " + button + "=" + drawable((ImageView) buttons.findViewById(id("notification_small_player_" + button))));
            }
            System.out.println();
        } catch (IllegalStateException e) {
            System.out.println("  notification: none");
        }
        System.out.println("  services running: " + phone.runningServices());
    }

    private void views(View view) {
        // Only views whose id has a resource name are printed; name() gives null for the others,
        // but their children are still walked.
        if (view.getId() != View.NO_ID && name(view.getId()) != null) {
            StringBuilder line = new StringBuilder("  " + name(view.getId()) + (view.isShown() ? "" : " (gone)"));
            if (view instanceof TextView) {
                line.append(" text=\"").append(((TextView) view).getText()).append('"');
            } else if (view instanceof ImageView) {
                line.append(" image=").append(drawable((ImageView) view));
            } else if (view instanceof NumberPicker) {
                line.append(" value=").append(((NumberPicker) view).getValue());
            }
            System.out.println(line);
        }
        // Children of RecyclerView and Toolbar are not walked, since rows and menu items get their
        // own lines.
        if (view instanceof ViewGroup && !(view instanceof RecyclerView) && !(view instanceof Toolbar)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private String drawable(ImageView view) {
        // Shows the resource entry name the drawable was created from; an ImageView without a
        // drawable shows none.
        return view.getDrawable() == null ? "none" : name(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private String name(int id) {
        try {
            // getResourceEntryName throws for ids with no resource, so this method returns null
            // instead.
            return application.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
