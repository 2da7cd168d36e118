/*
 * Robolectric tests that drive MainActivity through its station rows, control bar buttons and
 * toolbar menu, then check what the app stored and started. A fresh Phone for each test turns
 * service starts into real service lifecycles and lists them for the app, and tearDown stops any
 * service left running. Tests read state back through the preferences file ArmenianRadioOnline,
 * Phone's running service list and the drawable resource ids on views. Row positions in these
 * helpers are zero-based adapter positions, so row(1) is Radio Van, the second StationCatalog
 * entry.
 */
package com.z9.jur.armenianradiostations.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.db.StationDatabaseHelper;
import com.z9.jur.armenianradiostations.launcher.Phone;
import com.z9.jur.armenianradiostations.model.Station;
import com.z9.jur.armenianradiostations.service.ForegroundMusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Phone phone;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A new Phone registers the MP3 decoder and takes over AsyncTask execution before any
        // activity is built.
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stopAll();
    }

    /**
     * Builds and fully starts a new MainActivity on each call; calling it again within one test
     * stands for reopening the app while storage and preferences persist.
     */
    private MainActivity open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.settle();
        return activity;
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.activity_main_rv_radio_stations_list);
        // Uses the same exact 480 × 4000 measure and layout as the launcher, so every row has a
        // bound holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private View row(int position) {
        // There is no null check: a position without a row throws NullPointerException and fails
        // the test.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.row_station_tv_station_name)).getText().toString();
    }

    /**
     * Settling after the click hands on service starts and stops before the test checks them.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        phone.settle();
    }

    private void star(int position) {
        RatingBar star = row(position).findViewById(R.id.row_station_rb_favourite_star);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down event then an up event at (5, 5) toggle the star through touch handling, as a
            // user would.
            star.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
        }
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.activity_main_toolbar_menu)).getMenu();
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE, and the file name matches the preferences StationLoadTask reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ArmenianRadioOnline", 0);
    }

    private String current() {
        // Returns an empty string when no station name has been saved.
        return preferences().getString("CURRENT_RADIO_STATION_NAME", "");
    }

    private int drawable(int id) {
        // Compares by the resource id the drawable was created from, not by the image itself.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean musicRunning() {
        // True while Phone lists ForegroundMusicService, that is, between a start and a stop
        // handed on by settle().
        return phone.runningServices().contains(ForegroundMusicService.class.getName());
    }

    @Test
    public void listsEveryStationWithIconAndStar() {
        open();
        // Six rows, one per StationCatalog entry, with no star filled and the empty-list message
        // hidden.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Radio Van", name(1));
        assertEquals(R.drawable.ic_station_radio_van,
                shadowOf(((ImageView) row(1).findViewById(R.id.row_station_iv_radio_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(0f, ((RatingBar) row(1).findViewById(R.id.row_station_rb_favourite_star)).getRating(), 0);
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_emtpy_list_textView).getVisibility());
    }

    @Test
    public void storeIsSeededAgainOnlyWhenItsCountDiffers() {
        // Made before the activity, so the test reads and writes the same rows the activity uses.
        StationDatabaseHelper store = new StationDatabaseHelper(RuntimeEnvironment.getApplication());
        open();
        // Starring row 2 (Radio Yerevan FM) must survive reopening, because the stored count still
        // equals six.
        star(2);
        open();
        assertEquals(1f, store.getStations().get(2).getRating(), 0);
        // Inserting a row leaves a count other than six and one favourite; the next open must
        // reseed six rows and drop every rating, the earlier star included.
        store.insertStations(Collections.singletonList(new Station("Old station", R.drawable.ic_station_radio_jan, 0.5f, R.string.station_radio_jan_url)));
        assertEquals(1, store.getFavouriteStations().size());
        open();
        assertEquals(6, store.countStations());
        assertTrue(store.getFavouriteStations().isEmpty());
    }

    @Test
    public void tappingRowsPlaysStopsAndRestartsTheStation() {
        open();
        // Row 2 is Radio Yerevan FM: the tap saves its name and position 2, starts the music
        // service, and shows the loading bar and the station's icon in the control bar.
        row(2).performClick();
        phone.settle();
        assertEquals("Radio Yerevan FM", current());
        assertEquals(2, preferences().getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1));
        assertTrue(musicRunning());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main_control_bar_pb_loading_bar).getVisibility());
        assertEquals(R.drawable.ic_station_radio_yerevan, drawable(R.id.layout_main_control_bar_iv_selected_radio_icon));
        // A second tap on the playing row stops the service and shows the play icon; a third tap
        // starts the service again.
        row(2).performClick();
        phone.settle();
        assertFalse(musicRunning());
        assertEquals(R.drawable.ic_play_button, drawable(R.id.layout_main_control_bar_ib_play_pause_button));
        row(2).performClick();
        phone.settle();
        // With the service marked paused, tapping the current row must resume it: the service is
        // running and the paused flag is cleared.
        ForegroundMusicService.setPaused(true);
        row(2).performClick();
        phone.settle();
        assertTrue(musicRunning());
        assertFalse(ForegroundMusicService.isPaused());
    }

    @Test
    public void playPauseStopsAndPlaysTheSavedStationAgainAfterReopening() {
        open();
        // Before any station is played, this tap must not start the service.
        tap(R.id.layout_main_control_bar_ib_play_pause_button);
        assertFalse(musicRunning());
        row(4).performClick();
        phone.settle();
        // After row 4 (Radio Jan) starts playing, the button stops it.
        tap(R.id.layout_main_control_bar_ib_play_pause_button);
        assertFalse(musicRunning());
        assertEquals(R.drawable.ic_play_button, drawable(R.id.layout_main_control_bar_ib_play_pause_button));
        // Reopening keeps Radio Jan's icon, and the button then plays that saved station with the
        // pause icon shown.
        open();
        assertEquals(R.drawable.ic_station_radio_jan, drawable(R.id.layout_main_control_bar_iv_selected_radio_icon));
        tap(R.id.layout_main_control_bar_ib_play_pause_button);
        assertTrue(musicRunning());
        assertEquals("Radio Jan", current());
        assertEquals(R.drawable.ic_pause_button, drawable(R.id.layout_main_control_bar_ib_play_pause_button));
    }

    @Test
    public void forwardAndRewindWrapOverTheList() {
        open();
        // Trace over six stations: rewinding reaches position 0 (Public Radio of Armenia), the
        // next rewind wraps from 0 to 5 (Radio Aurora), forward wraps from 5 back to 0, and the
        // next forward goes from 0 to 1 (Radio Van).
        tap(R.id.layout_main_control_bar_iv_rewind_button);
        assertEquals("Public Radio of Armenia", current());
        tap(R.id.layout_main_control_bar_iv_rewind_button);
        assertEquals("Radio Aurora", current());
        tap(R.id.layout_main_control_bar_ib_forward_button);
        assertEquals("Public Radio of Armenia", current());
        tap(R.id.layout_main_control_bar_ib_forward_button);
        assertEquals("Radio Van", current());
        // With the saved position at -1, rewind lands on position 0 (Public Radio of Armenia).
        preferences().edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();
        tap(R.id.layout_main_control_bar_iv_rewind_button);
        assertEquals("Public Radio of Armenia", current());
    }

    @Test
    public void starsMarkFavouritesThatLastAndLeaveTheFavouritesList() {
        open();
        // Rows 1 and 3 are Radio Van and Autoradio FM; their stars are full at once and still full
        // after reopening.
        star(1);
        star(3);
        assertEquals(1f, ((RatingBar) row(1).findViewById(R.id.row_station_rb_favourite_star)).getRating(), 0);
        open();
        assertEquals(1f, ((RatingBar) row(3).findViewById(R.id.row_station_rb_favourite_star)).getRating(), 0);
        // The favourites list holds those two stations; unstarring its first row, Radio Van,
        // removes it at once and leaves Autoradio FM at position 0.
        menu().performIdentifierAction(R.id.menu_favourite_stations, 0);
        assertEquals(2, list().getAdapter().getItemCount());
        star(0);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Autoradio FM", name(0));
    }

    @Test
    public void favouritesMenuSwitchesListsAndKeepsItsCheck() {
        open();
        // With nothing starred, the favourites view is empty and shows the empty-list text; the
        // check mark and that view survive reopening, and a second tap returns to all six
        // stations.
        menu().performIdentifierAction(R.id.menu_favourite_stations, 0);
        assertTrue(menu().findItem(R.id.menu_favourite_stations).isChecked());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_emtpy_list_textView).getVisibility());
        open();
        assertTrue(menu().findItem(R.id.menu_favourite_stations).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_emtpy_list_textView).getVisibility());
        menu().performIdentifierAction(R.id.menu_favourite_stations, 0);
        assertFalse(menu().findItem(R.id.menu_favourite_stations).isChecked());
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_emtpy_list_textView).getVisibility());
    }

    @Test
    public void searchListsMatchesIgnoringCaseAndForwardMovesWithinThem() {
        open();
        // Plays row 3, Autoradio FM, before searching.
        row(3).performClick();
        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
        // Matching ignores case: "fm" matches Radio Yerevan FM and Autoradio FM, and the saved
        // position becomes 1, Autoradio's place in the filtered list.
        search.setQuery("fm", false);
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(1, preferences().getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1));
        // Forward moves within the two matches, wrapping from position 1 to position 0, Radio
        // Yerevan FM.
        tap(R.id.layout_main_control_bar_ib_forward_button);
        assertEquals("Radio Yerevan FM", current());
        // After "RADIO J" is submitted, Radio Jan comes first; the playing station is not among
        // the matches, so the saved position is -1, and the query is kept as typed.
        search.setQuery("RADIO J", true);
        assertEquals("Radio Jan", name(0));
        assertEquals(-1, preferences().getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", 0));
        assertEquals("RADIO J", MainActivity.getSearchQuery());
        // Clearing the query restores six rows and the playing station's position in the full
        // list, 2.
        search.setQuery("", false);
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(2, preferences().getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1));
    }

    @Test
    public void closedScreenNoLongerGetsTitles() {
        // The activity is destroyed before the broadcast, and sendBroadcastSync delivers at once,
        // so an empty title shows that nothing in the destroyed screen acted on the broadcast.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        Intent intent = new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA");
        intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_ARTIST_NAME", "Komitas");
        intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_TITLE_NAME", "Krunk");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(intent);
        assertEquals("", ((TextView) controller.get().findViewById(R.id.layout_main_control_bar_tv_song_title)).getText().toString());
    }

    @Test
    public void privacyPolicyOpensItsAddress() {
        open();
        // The privacy menu item must start an ACTION_VIEW intent whose data is the
        // privacy_policy_url_address string.
        menu().performIdentifierAction(R.id.menu_privacy_policy, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url_address), intent.getDataString());
    }

    @Test
    public void interstitialShowsOnceAfterPlayAndTimerAdShowsOrLoads() {
        open();
        // Both ad fields are private, so they are read by reflection.
        InterstitialAd playAd = ReflectionHelpers.getField(activity, "interstitialAd");
        InterstitialAd timerAd = ReflectionHelpers.getField(activity, "sleepTimerAd");
        // After the first play the play ad is loaded; the next two plays find it not loaded, so it
        // is shown only once.
        row(0).performClick();
        assertTrue(playAd.isLoaded());
        row(1).performClick();
        assertFalse(playAd.isLoaded());
        row(2).performClick();
        assertFalse(playAd.isLoaded());
        // The timer menu item is tapped twice: the timer ad is not loaded after the first tap and
        // is loaded after the second, and SleepTimerActivity has been started.
        menu().performIdentifierAction(R.id.menu_countdown_timer, 0);
        assertFalse(timerAd.isLoaded());
        menu().performIdentifierAction(R.id.menu_countdown_timer, 0);
        assertTrue(timerAd.isLoaded());
        assertEquals(SleepTimerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
