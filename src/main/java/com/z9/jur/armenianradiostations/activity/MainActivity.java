package com.z9.jur.armenianradiostations.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.adapter.StationAdapter;
import com.z9.jur.armenianradiostations.adapter.StationClickListener;
import com.z9.jur.armenianradiostations.adapter.StationTouchListener;
import com.z9.jur.armenianradiostations.db.StationDatabaseHelper;
import com.z9.jur.armenianradiostations.model.Station;
import com.z9.jur.armenianradiostations.service.ForegroundMusicService;
import com.z9.jur.armenianradiostations.service.StationCatalog;
import com.z9.jur.armenianradiostations.service.StationLoadTask;
import com.z9.jur.armenianradiostations.util.ServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        StationClickListener, StationTouchListener {

    /**
     * This is static, so it outlives a single activity instance and is readable through
     * getSearchQuery(). An empty string means no filter is active.
     */
    private static String searchQuery = "";

    private SharedPreferences preferences;
    private StationDatabaseHelper favouriteStore;

    private RecyclerView stationsList;
    private StationAdapter stationAdapter;
    private StationLoadTask loadTask;
    private Intent serviceIntent;

    private ImageView selectedIcon, rewindButton,
            playPauseButton, forwardButton;
    private TextView artistNameText, songTitleText, emptyListText;
    private ProgressBar loadingBar;

    private InterstitialAd sleepTimerAd;
    private InterstitialAd interstitialAd;
    private int adShowCount = 0;


    @Override
    public void onClick(View view) {
        // Pausing stops the service outright. Resuming restarts the saved station from the stored
        // preferences, and a missing stored position becomes -1.
        if (view.getId() == R.id.layout_main_control_bar_ib_play_pause_button) {
            // if the service is running
            if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
                // if music playing
                if (!ForegroundMusicService.isPaused()) {
                    // stop service
                    stopService(serviceIntent);
                    // set main button icon to play
                    playPauseButton.setImageResource(R.drawable.ic_play_button);
                }
                // if the music is paused
                else {
                    // stop music service
                    stopService(serviceIntent);
                    // replay the radio station in the same position it was stopped
                    playStation(new Station(preferences.getString("CURRENT_RADIO_STATION_NAME", ""),
                            preferences.getInt("CURRENT_RADIO_STATION_ICON_ID", 0),
                            0, preferences.getInt("CURRENT_RADIO_STATION_URL_ADDRESS_ID", 0)),
                            preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1));
                }
            }
            // if service is not running
            else {
                // check if any station was played before
                if (!preferences.getString("CURRENT_RADIO_STATION_NAME", "").equals("")
                        && preferences.getInt("CURRENT_RADIO_STATION_ICON_ID", 0) != 0) {
                    // play station in the position it has played before
                    playStation(new Station(preferences.getString("CURRENT_RADIO_STATION_NAME", ""),
                            preferences.getInt("CURRENT_RADIO_STATION_ICON_ID", 0),
                            0, preferences.getInt("CURRENT_RADIO_STATION_URL_ADDRESS_ID", 0)),
                            preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1));
                }
            }
        }
        // if forward button click
        else if (view.getId() == R.id.layout_main_control_bar_ib_forward_button) {
            // if no station was played yet, start with the first one in the list
            if (preferences.getString("CURRENT_RADIO_STATION_NAME", "").equals("") &&
                    stationAdapter.getItemCount() > 0) {
                playStation(stationAdapter.getStations().get(0), 0);
            } else {
                // A stored position of -1 means the current station is not in the list on screen,
                // which the search listener sets on a miss, so the next station is the first one.
                // Past the end it wraps. Example: with 5 stations, position 4 becomes 5, which is
                // out of range, so index 0 plays.
                int curPosition = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);

                if (curPosition != -1) {
                    curPosition += 1;
                    if (curPosition < stationAdapter.getItemCount()) {
                        playStation(stationAdapter.getStations().get(curPosition), curPosition);
                    } else {
                        if (stationAdapter.getItemCount() > 0) {
                            playStation(stationAdapter.getStations().get(0), 0);
                        }
                    }
                } else {
                    if (stationAdapter.getItemCount() > 0) {
                        playStation(stationAdapter.getStations().get(0), 0);
                    }
                }
            }
        } else if (view.getId() == R.id.layout_main_control_bar_iv_rewind_button) {

            // When nothing was played yet but the list is empty, this falls into the else branch.
            // There the default -1 and the item-count guards make sure nothing plays.
            if (preferences.getString("CURRENT_RADIO_STATION_NAME", "").equals("") &&
                    stationAdapter.getItemCount() > 0) {
                playStation(stationAdapter.getStations().get(0), 0);
            } else {
                // Rewind mirrors forward but wraps to the last entry. Example: with 5 stations,
                // position 0 becomes -1, so index 4 plays. An unknown position (-1) still starts
                // at index 0, not at the end.
                int curPosition = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);
                if (curPosition != -1) {
                    curPosition -= 1;
                    if (curPosition >= 0 && stationAdapter.getItemCount() > curPosition) {
                        playStation(stationAdapter.getStations().get(curPosition), curPosition);
                    } else {
                        if (stationAdapter.getItemCount() > 0) {
                            playStation(stationAdapter.getStations().get
                                            (stationAdapter.getItemCount() - 1), stationAdapter.getItemCount() - 1);
                        }
                    }
                } else {
                    if (stationAdapter.getItemCount() > 0) {
                        playStation(stationAdapter.getStations().get(0), 0);
                    }
                }
            }
        }
    }

    /**
     * The current station is recognised by name, not by position, so clicking it in a filtered or
     * favourites list still toggles playback instead of restarting it.
     */
    @Override
    public void onStationClick(Station station, int position) {
        // if the clicked station is the current one and the service is running,
        // toggle playback, otherwise play the clicked station
        if (preferences.getString("CURRENT_RADIO_STATION_NAME", "")
                .equals(station.getName()) && ServiceUtils.isServiceRunning
                (ForegroundMusicService.class, this)) {

            // if music playing then stop and change play button icon to play icon
            if (!ForegroundMusicService.isPaused()) {
                stopService(serviceIntent);
                playPauseButton.setImageResource(R.drawable.ic_play_button);
            }
            // if music paused, restart the station
            else {
                stopService(serviceIntent);
                playStation(station, position);
            }

        }
        // if selected radio not yet played then play it
        else {
            playStation(station, position);
        }
    }

    @Override
    public void onStationTouch(Station station, int position) {

        // The rating toggles between 0 and 1, and any nonzero value becomes 0. The change is
        // written to the store before the list is refreshed, so the refreshed read sees it.
        if (station.getRating() == 0) {
            station.setRating(1);
        } else {
            station.setRating(0);
        }

        favouriteStore.updateRating(station);

        // In favourites mode the list is reloaded, so a station that was just unmarked disappears
        // at once. The active search query still filters it, and the current station's position
        // is found again in it, or -1 when it is not there. The empty-list text is not updated here.
        if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {
            List<Station> foundedStations = new ArrayList<>();
            String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
            int currentPosition = -1;
            for (Station favourite : favouriteStore.getFavouriteStations()) {
                if (favourite.getName().toUpperCase().contains(searchQuery.toUpperCase())) {
                    if (favourite.getName().toUpperCase().equals(currentStationName.toUpperCase())) {
                        currentPosition = foundedStations.size();
                    }
                    foundedStations.add(favourite);
                }
            }
            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", currentPosition).apply();
            stationAdapter.setStations(foundedStations);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before any view is inflated so the layout is built with AppTheme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();

        // set up broadcast receivers for the music service and the metadata updates
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackStateReceiver,
                new IntentFilter("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(metadataReceiver,
                new IntentFilter("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA"));
    }

    // create option ui menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate this menu
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // allow searching function on this menu
        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // get favourite stations state
        boolean isFavouriteStationsSelected = preferences
                .getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false);

        // set favourite switch button state if necessary
        MenuItem favouriteStationsItem = menu.findItem(R.id.menu_favourite_stations);

        // The check mark mirrors the saved favourite setting, since the menu is rebuilt on each
        // creation.
        if (!isFavouriteStationsSelected) {
            favouriteStationsItem.setChecked(false);
        } else {
            favouriteStationsItem.setChecked(true);
        }

        // add query listener for search function
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // search in text changed
            @Override
            public boolean onQueryTextChange(String newText) {

                // The list is read from the store on every keystroke, so each query filters the
                // full list, or the favourites, rather than the previous result. It also rereads
                // the favourite setting, so a query keeps working after the list is switched.
                List<Station> tmpStations;

                // check if favourite stations is selected
                if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {
                    tmpStations = favouriteStore.getFavouriteStations();
                } else {
                    tmpStations = favouriteStore.getStations();
                }

                // if query is null or empty
                if (newText == null || newText.length() == 0) {
                    stationAdapter.setStations(tmpStations);
                    searchQuery = "";

                    // go over all stations to find current station in order to highlight it
                    String currentStationName = preferences
                            .getString("CURRENT_RADIO_STATION_NAME", "");
                    for (int i = 0; i < tmpStations.size(); i++) {
                        // Station identity is the name compared case-insensitively; positions are
                        // only cached indexes into whatever list the adapter currently holds.
                        if (tmpStations.get(i).getName().toUpperCase()
                                .equals(currentStationName.toUpperCase())) {
                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                            break;
                        }
                    }

                    return false;
                }
                // query not empty
                else {
                    // initialise a tmp list to put the found stations to
                    List<Station> foundedStations = new ArrayList<>();

                    // go over all stations and look for match with user's query
                    for (int i = 0; i < tmpStations.size(); i++) {
                        // Matching is a case-insensitive substring test. Example: the query "fm"
                        // matches any name containing "FM" anywhere.
                        if (tmpStations.get(i).getName().toUpperCase().
                                contains(newText.toUpperCase())) {
                            foundedStations.add(tmpStations.get(i));
                        }
                    }

                    // go over all stations to find current station in order to highlight it
                    String currentStationName = preferences.
                            getString("CURRENT_RADIO_STATION_NAME", "");
                    boolean isFounded = false;

                    if (!currentStationName.equals("")) {
                        for (int i = 0; i < foundedStations.size(); i++) {
                            if (foundedStations.get(i).getName().toUpperCase()
                                    .equals(currentStationName.toUpperCase())) {
                                preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                                isFounded = true;
                                break;
                            }
                        }
                    }
                    // Storing -1 on a miss, including when no station was ever played, makes
                    // forward and rewind start over at index 0. Indexes from the previous list
                    // would point at the wrong station here.
                    if (!isFounded) {
                        preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();
                    }

                    // adjust stations list on screen and store the new query request
                    searchQuery = newText;
                    stationAdapter.setStations(foundedStations);
                }

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            // search in text (when submitted)
            @Override
            public boolean onQueryTextSubmit(String newText) {

                // Submitting runs the same filtering as typing, so pressing search gives the same
                // list as the last keystroke.
                List<Station> tmpStations;

                // check if favourite stations is selected
                if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {
                    tmpStations = favouriteStore.getFavouriteStations();
                } else {
                    tmpStations = favouriteStore.getStations();
                }

                // if query is null or empty
                if (newText == null || newText.length() == 0) {
                    stationAdapter.setStations(tmpStations);
                    searchQuery = "";

                    // go over all stations to find current station in order to highlight it
                    String currentStationName = preferences
                            .getString("CURRENT_RADIO_STATION_NAME", "");
                    for (int i = 0; i < tmpStations.size(); i++) {
                        if (tmpStations.get(i).getName().toUpperCase()
                                .equals(currentStationName.toUpperCase())) {
                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                            break;
                        }
                    }

                    return false;
                }
                // query not empty
                else {
                    // initialise a tmp list to put the found stations to
                    List<Station> foundedStations = new ArrayList<>();

                    // go over all stations and look for match with user's query
                    for (int i = 0; i < tmpStations.size(); i++) {
                        if (tmpStations.get(i).getName().toUpperCase().
                                contains(newText.toUpperCase())) {
                            foundedStations.add(tmpStations.get(i));
                        }
                    }

                    // go over all stations to find current station in order to highlight it
                    String currentStationName = preferences.
                            getString("CURRENT_RADIO_STATION_NAME", "");
                    boolean isFounded = false;

                    if (!currentStationName.equals("")) {
                        for (int i = 0; i < foundedStations.size(); i++) {
                            if (foundedStations.get(i).getName().toUpperCase()
                                    .equals(currentStationName.toUpperCase())) {
                                preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                                isFounded = true;
                                break;
                            }
                        }
                    }
                    if (!isFounded) {
                        preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();
                    }

                    // adjust stations list on screen and store the new query request
                    searchQuery = newText;
                    stationAdapter.setStations(foundedStations);
                }

                return false;
            }
        });

        // returns the created menu
        return super.onCreateOptionsMenu(menu);
    }

    // reset the stored search query and stop the broadcast receivers when the activity is destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(metadataReceiver);
        // Clearing the static query here lets the next instance start unfiltered.
        searchQuery = "";
    }

    // on any menu option click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // if favourite stations button clicked
        if (item.getItemId() == R.id.menu_favourite_stations) {

            // if favourite list not selected, then set it as selected
            if (!item.isChecked()) {
                // save user choice
                preferences.edit().putBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", true).apply();
                // set menu option as favourite list is selected
                item.setChecked(true);

                // initialise favourite store
                StationDatabaseHelper tmpStationDatabaseHelper = new StationDatabaseHelper(this);
                // read favourite stations from store into a tmp list
                List<Station> tmpStations = tmpStationDatabaseHelper.getFavouriteStations();
                // set stations list without search query
                stationAdapter.setStations(tmpStations);

                // check how many stations in the favourite stations list,
                // if 0 then set empty view showing there are no favourite stations
                if (stationAdapter.getItemCount() > 0) {
                    emptyListText.setVisibility(View.GONE);

                    // check if a radio station was already played before, and if so,
                    // set station position in the new favourite stations list view in screen
                    String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
                    // When the current station is not in this list, -1 is stored, so forward and
                    // rewind start over at index 0.
                    preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();
                    List<Station> searchedStations = stationAdapter.getStations();
                    for (int i = 0; i < searchedStations.size(); i++) {
                        if (searchedStations.get(i).getName().toUpperCase()
                                .equals(currentStationName.toUpperCase())) {
                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                            break;
                        }
                    }
                } else {
                    emptyListText.setVisibility(View.VISIBLE);
                }
            }
            // favourite stations list already selected, therefore
            // switch back to select all stations list
            else {
                // save user choice
                preferences.edit().putBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false).apply();
                // set menu option as favourite list is not selected
                item.setChecked(false);

                StationDatabaseHelper tmpStationDatabaseHelper = new StationDatabaseHelper(this);
                List<Station> tmpStations = tmpStationDatabaseHelper.getStations();
                stationAdapter.setStations(tmpStations);
                // The full list is never empty in use, so the empty-list text is always hidden
                // here.
                emptyListText.setVisibility(View.GONE);

                // check if a radio station was already played before, and if so,
                // set station position in the all stations list view in screen
                String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
                List<Station> searchedStations = stationAdapter.getStations();
                for (int i = 0; i < searchedStations.size(); i++) {
                    if (searchedStations.get(i).getName().toUpperCase()
                            .equals(currentStationName.toUpperCase())) {
                        preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                        break;
                    }
                }
            }
        } else if (item.getItemId() == R.id.menu_privacy_policy) {
            // The privacy policy opens in whichever app handles the URL.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_policy_url_address))));
        } else if (item.getItemId() == R.id.menu_countdown_timer) {
            startActivity(new Intent(this, SleepTimerActivity.class));

            // The timer screen opens in any case. When the ad is not ready, a load is requested so
            // a later visit can show it.
            if (sleepTimerAd.isLoaded())
                sleepTimerAd.show();
            else
                sleepTimerAd.loadAd(new AdRequest.Builder().build());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the last non-empty query typed or submitted, or an empty string when the list is
     * unfiltered.
     */
    public static String getSearchQuery() {
        return searchQuery;
    }

    /**
     * The order matters: preferences must exist before initStationList and the button icons read
     * them, and emptyListText must be found before initStationList sets its visibility.
     */
    private void initViews() {
        // init shared preferences object
        preferences = getSharedPreferences("ArmenianRadioOnline", MODE_PRIVATE);
        // initialise mobile ads object
        MobileAds.initialize(getApplicationContext(), getString(R.string.app_admob_id));
        // initialise top banner ad
        initTopBannerAd();
        // initialise stop activity interstitial ad
        initInterstitialAd();
        // initialise ad for sleep timer activity
        initSleepTimerAd();
        // initialise stations recycler view list
        stationsList = (RecyclerView) findViewById(R.id.activity_main_rv_radio_stations_list);
        stationsList.addItemDecoration(new DividerItemDecoration
                (stationsList.getContext(), LinearLayoutManager.VERTICAL));
        // image view that holds the current selected radio station icon
        selectedIcon = (ImageView) findViewById(R.id.layout_main_control_bar_iv_selected_radio_icon);
        // rewind button will trigger the previous radio station in list if exists
        rewindButton = (ImageView) findViewById(R.id.layout_main_control_bar_iv_rewind_button);
        // play pause button will either play selected radio station,
        // pause the current one or set it back to play if paused
        playPauseButton = (ImageView) findViewById(R.id.layout_main_control_bar_ib_play_pause_button);
        // forward button will trigger the next radio station in list if exists
        forwardButton = (ImageView) findViewById(R.id.layout_main_control_bar_ib_forward_button);
        // progress bar will be shown when radio station is loading
        loadingBar = (ProgressBar) findViewById(R.id.layout_main_control_bar_pb_loading_bar);
        // the artist name of the current song playing
        artistNameText = (TextView) findViewById(R.id.layout_main_control_bar_tv_song_artist_name);
        // the current title name of the current song playing
        songTitleText = (TextView) findViewById(R.id.layout_main_control_bar_tv_song_title);
        // shown when favourite list selected but empty
        emptyListText = (TextView) findViewById(R.id.activity_main_emtpy_list_textView);
        // init station list with a list of stations according to favourite setting
        initStationList();
        // mark the metadata text views as selected
        artistNameText.setSelected(true);
        // A TextView that uses marquee ellipsizing scrolls only while it is selected.
        songTitleText.setSelected(true);
        // register to any click events
        rewindButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        // set rewind icon
        rewindButton.setImageResource(R.drawable.ic_rewind_button);

        // check if service is running before changing play/pause button icon
        if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
            // check if music paused
            if (ForegroundMusicService.isPaused()) {
                playPauseButton.setImageResource(R.drawable.ic_play_button);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_pause_button);
            }

            // execute load task to load songs and  metadata in background
            // When the activity is created while the service is already playing, the load task is
            // started again so metadata resumes without a new play.
            loadTask = new StationLoadTask(this);
            loadTask.execute();
        } else {
            // if service is not running then set the play button icon
            playPauseButton.setImageResource(R.drawable.ic_play_button);
        }

        // init forward icon
        forwardButton.setImageResource(R.drawable.ic_forward_button);

        // the following intent will trigger the music service
        serviceIntent = new Intent(this, ForegroundMusicService.class);

        // set selected radio station icon
        int currentRadioStationIconId = preferences.getInt("CURRENT_RADIO_STATION_ICON_ID", 0);
        // An icon id of 0 means no station has been saved yet, so the layout's default image
        // stays.
        if (currentRadioStationIconId != 0) {
            selectedIcon.setImageResource(currentRadioStationIconId);
        }

        // set toolbar menu
        setSupportActionBar((Toolbar) findViewById(R.id.activity_main_toolbar_menu));
    }

    private void initTopBannerAd() {

        // find top banner ad object
        AdView adView = (AdView) findViewById(R.id.activity_main_av_top_banner);
        // create an ad request
        AdRequest.Builder adRequest = new AdRequest.Builder();
        // load the request
        adView.loadAd(adRequest.build());
    }

    /**
     * The ad unit is only configured here. The first load request is made from playStation, so the
     * first play usually only loads the ad.
     */
    private void initInterstitialAd() {
        // initialise interstitial ad instance
        interstitialAd = new InterstitialAd(this);
        // set id for interstitial ad unit
        interstitialAd.setAdUnitId(getString(R.string.main_activity_interstitial_ad_unit_id));
    }

    /**
     * Unlike the main interstitial, this one is requested at once, so it can be ready the first
     * time the sleep timer is opened.
     */
    private void initSleepTimerAd() {
        // initialise ad for sleep timer
        sleepTimerAd = new InterstitialAd(this);
        // set the unit id for admob
        sleepTimerAd.setAdUnitId(getString(R.string.main_activity_interstitial_ad_unit_id_after_open_sleep_timer));
        // load the ad in background
        sleepTimerAd.loadAd(new AdRequest.Builder().build());
    }

    // initialise station list
    private void initStationList() {
        // initialise the adapter to connect stations list and recyclerv view in xml
        stationAdapter = new StationAdapter(this, this, this);

        // initialise database object
        favouriteStore = new StationDatabaseHelper(this);

        // The store is re-seeded only when its row count differs from the catalog's size, so
        // matching counts keep the stored rows and their ratings untouched. Example: a catalog of
        // 30 against 29 stored rows clears the table and inserts all 30 again, which also drops
        // every favourite. A renamed station with an unchanged count is never picked up.
        if (favouriteStore.countStations() != StationCatalog.getStations().size()) {
            // empty stored stations to enter the current stations
            favouriteStore.clearStations();
            // add all stations
            favouriteStore.insertStations(StationCatalog.getStations());
        }

        // check if favourite list is currently selected, and set accordingly the list
        // in store
        if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {
            stationAdapter.setStations(favouriteStore.getFavouriteStations());
            // In favourites mode an empty result shows the empty-list text instead of a blank
            // list.
            if (stationAdapter.getItemCount() <= 0) {
                emptyListText.setVisibility(View.VISIBLE);
            } else {
                emptyListText.setVisibility(View.GONE);
            }
        } else {
            stationAdapter.setStations(favouriteStore.getStations());
            emptyListText.setVisibility(View.GONE);
        }

        // initialise stations recycler view layout manager
        stationsList.setLayoutManager(new LinearLayoutManager(this));
        // assign station adapter to recycler view
        stationsList.setAdapter(stationAdapter);

    }

    // currently checks if internet is available
    private boolean isNetworkAvailable() {
        // Reports a network only when an active network exists that is both connected and
        // available. A missing active network yields false.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplication().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null &&
                activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    // plays a station with parameters: station and position (both needed)
    private void playStation(Station station, int position) {
        // delete the metadata values to prevent them to show
        // previous station metadata
        artistNameText.setText("");
        // Old metadata is cleared first so the previous station's song does not show while the new
        // one loads.
        songTitleText.setText("");

        // in case there is no internet connection in the device
        if (!isNetworkAvailable()) {
            // The user is only warned; playback is still attempted without a connection.
            Toast.makeText(getApplicationContext(), "Check your internet connection",
                    Toast.LENGTH_LONG).show();
        }


        // if the streaming service was already running while a different station is required,
        // then stop that service in order to initiate a new one
        if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
            // A running service is stopped before it is started again, so startService below
            // begins a fresh session for the new station.
            stopService(serviceIntent);
        }

        // save user choice of selected radio station
        preferences.edit()
                .putInt("CURRENT_RADIO_STATION_ICON_ID", station.getIconId())
                .apply();
        // Each value is written with its own apply(). apply() updates the in-memory preferences at
        // once, so reads made later in this process, including the position used by forward and
        // rewind, already see the new station.
        preferences.edit()
                .putString("CURRENT_RADIO_STATION_NAME", station.getName())
                .apply();
        preferences.edit()
                .putInt("CURRENT_RADIO_STATION_URL_ADDRESS_ID", station.getUrlAddressId())
                .apply();
        preferences.edit()
                .putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", position)
                .apply();
        // start stream song
        startService(serviceIntent);
        // set selected radio station icon
        selectedIcon.setImageResource(station.getIconId());
        // set the play/pause button to a state of pause
        // since song should start playing
        playPauseButton.setImageResource(R.drawable.ic_pause_button);
        // show the loading bar
        loadingBar.setVisibility(View.VISIBLE);
        // execute load task to load songs and  metadata in background
        // Each play starts a new load task; the reference to the previous one is dropped.
        loadTask = new StationLoadTask(this);
        loadTask.execute();

        // show interstitial ad
        if (adShowCount == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                // increase ad shown -> ad shown only once each app load
                adShowCount = 1;
            } else {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * The play icon is shown whenever playback is paused or the service is no longer running. The
     * pause icon needs both a playing state and a running service.
     */
    private BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPaused = intent.getBooleanExtra(
                    "BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_PAUSED", false);

            if (playPauseButton != null) {
                // set pause/play icon
                if (!isPaused && ServiceUtils.isServiceRunning(ForegroundMusicService.class,
                        getApplicationContext())) {
                    playPauseButton.setImageResource(R.drawable.ic_pause_button);
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_play_button);
                }
            }

            // The icon is re-read from preferences so it follows a station change made elsewhere.
            int iconId = preferences.getInt("CURRENT_RADIO_STATION_ICON_ID", 0);
            if (iconId != 0 && selectedIcon != null) {
                selectedIcon.setImageResource(iconId);
            }

            boolean isBuffering = intent.getBooleanExtra(
                    "BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_BUFFERING", false);

            // The loading bar mirrors the buffering flag; a missing flag counts as not buffering
            // and hides it.
            if (isBuffering) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }
        }
    };

    private BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String metadata = intent.getStringExtra(
                    "BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_ARTIST_NAME");


            // The literal text "null" is skipped so it never appears as an artist name, and the
            // view is left alone when the text is unchanged.
            if (artistNameText != null && !artistNameText.getText().equals(metadata)
                    && !metadata.equals("null")) {
                artistNameText.setText(metadata);
            }

            String newSongTitle = intent.getStringExtra(
                    "BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_TITLE_NAME");

            // The song title follows the same rules as the artist name.
            if (songTitleText != null && !songTitleText.getText().equals(newSongTitle)
                    && !newSongTitle.equals("null")) {
                songTitleText.setText(newSongTitle);
            }
        }
    };
}
