/*
 * Plays one internet radio stream at a time inside a foreground service, controlled from its
 * notification and from other components. The first start command after creation begins playback
 * of the station stored in shared preferences. Every command then goes to handleAction, which
 * handles play/pause, next, previous and exit. Station choice lives in the CURRENT_RADIO_STATION_*
 * preference keys, which playStation writes and startPlayback reads back to build an ExoPlayer. A
 * static paused flag drives the notification's play/pause glyph and is broadcast locally. Ringing
 * calls, audio becoming noisy and a sleep-timer broadcast pause or stop playback, and onDestroy
 * releases the player and resets the static state.
 */
package com.z9.jur.armenianradiostations.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.z9.jur.armenianradiostations.R;
import com.z9.jur.armenianradiostations.activity.MainActivity;
import com.z9.jur.armenianradiostations.db.StationDatabaseHelper;
import com.z9.jur.armenianradiostations.model.Station;

import java.util.ArrayList;
import java.util.List;

public class ForegroundMusicService extends Service {

    /**
     * Created and registered in registerReceivers, and detached again in unregisterReceivers.
     */
    private CallStateListener callStateListener;
    private NoisyAudioReceiver noisyAudioReceiver;
    private ExoPlayer player;
    /**
     * Static, so isPaused can be read without an instance; onDestroy resets it to false.
     */
    private static boolean paused;
    private SharedPreferences preferences;
    /**
     * One id for both startForeground and every notify call, so each rebuilt notification replaces
     * the foreground one instead of adding a second.
     */
    private static int notificationId = 1;

    /**
     * Counts startPlayback calls since the last onDestroy. onStartCommand starts playback only
     * while it is 0, which means only on the first command after creation. It is static, so only
     * onDestroy sets it back to 0.
     */
    private static int startCount = 0;

    /**
     * Dispatches on the intent action, compared ignoring case; a null intent or action does
     * nothing. Exit stops the service, and play/pause toggles on the static flag. Fast forward and
     * rewind rebuild the visible station list, find the current station in it, step to the
     * neighbour with wrap-around, and refresh the notification.
     */
    private void handleAction(Intent intent) {


        if(intent == null || intent.getAction() == null ) {


        } else {


            // stopSelf leads to onDestroy, which releases the player and removes the listeners and
            // the foreground notification.
            if(intent.getAction().equalsIgnoreCase("action_notification_exit")) {

                stopSelf();

            } else {

                NotificationManager notificationManager = null;
                Notification notification = null;

                if(intent.getAction().equalsIgnoreCase("action_notification_play_pause")) {

                    if(isPaused()) {

                        resumePlayback();

                    } else {

                        pausePlayback();
                    }

                } else {

                    if(intent.getAction().equalsIgnoreCase("action_notification_fast_forward")) {


                        List<Station> stationsList;

                        StationDatabaseHelper stationDatabaseHelper =
                                new StationDatabaseHelper(ForegroundMusicService.this);

                        // Candidates come from favourites or from all stations, depending on the
                        // stored flag. They are then narrowed to names that contain MainActivity's
                        // search query, compared in upper case.
                        if(preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {

                            stationsList = stationDatabaseHelper.getFavouriteStations();
                        } else {

                            stationsList = stationDatabaseHelper.getStations();
                        }

                        List<Station> currentStationsList = new ArrayList<>();

                        for (Station station : stationsList) {

                            if (station.getName().toUpperCase()
                                    .contains(MainActivity.getSearchQuery().toUpperCase())) {

                                currentStationsList.add(station);
                            }

                        }

                        boolean isStationFound = false;

                        // The stored position is overwritten by a name match in the freshly built
                        // list, compared in upper case. If nothing matches, or no name is stored,
                        // -1 is stored instead.
                        String currentRadioStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");

                        if(!currentRadioStationName.equals("")) {

                            for (int i = 0; i < currentStationsList.size(); i++) {

                                if (currentStationsList.get(i).getName().toUpperCase()
                                        .equals(currentRadioStationName.toUpperCase())) {

                                    preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();

                                    isStationFound = true;

                                    break;
                                }
                            }

                        }

                        if (!isStationFound) {

                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();
                        }

                        // Next station with wrap-around. With 5 stations and the current one at
                        // index 2, index 3 plays. At index 4, 5 is not below the size, so index 0
                        // plays. A station that was not found (-1) also starts at index 0. An
                        // empty list plays nothing, but the notification below is still rebuilt.
                        if (currentStationsList.size() > 0) {

                            int currentRadioStationPositionInList = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);

                            if (currentRadioStationPositionInList != -1) {

                                if ((currentStationsList.size() > (currentRadioStationPositionInList + 1))) {

                                    int currentRadioStationPosition =
                                            currentRadioStationPositionInList + 1;

                                    Station currentRadioStation = currentStationsList.get(currentRadioStationPosition);

                                    playStation(currentRadioStation, currentRadioStationPosition);
                                } else {

                                    if (currentStationsList.size() > 0) {

                                        int firstRadioStationPosition = 0;

                                        final Station firstRadioStation =
                                                currentStationsList.get(firstRadioStationPosition);

                                        playStation(firstRadioStation, firstRadioStationPosition);
                                    }

                                }
                            } else {

                                if (currentStationsList.size() > 0) {

                                    int firstRadioStationPosition = 0;

                                    final Station firstRadioStation =
                                            currentStationsList.get(firstRadioStationPosition);

                                    playStation(firstRadioStation, firstRadioStationPosition);
                                }

                            }

                        }

                        // Rebuilds the whole notification, then attaches the controls so the icon
                        // and the play/pause glyph reflect the newly persisted station and flag.
                        notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notification = buildNotification();
                        notification.contentView = buildRemoteViews();

                        if (null == notificationManager) {
                            return;
                        }

                        notificationManager.notify(notificationId, notification);

                    } else {

                        if(intent.getAction().equalsIgnoreCase("action_notification_rewind")) {


                            // Same list building and position lookup as fast forward, followed by
                            // a backward step.
                            List<Station> stationsList;

                            StationDatabaseHelper stationDatabaseHelper =
                                    new StationDatabaseHelper(ForegroundMusicService.this);

                            if(preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {

                                stationsList = stationDatabaseHelper.getFavouriteStations();
                            } else {

                                stationsList = stationDatabaseHelper.getStations();
                            }

                            List<Station> currentStationsList = new ArrayList<>();

                            for (Station station : stationsList) {

                                if (station.getName().toUpperCase()
                                        .contains(MainActivity.getSearchQuery().toUpperCase())) {

                                    currentStationsList.add(station);
                                }

                            }

                            boolean isStationFound = false;

                            String currentRadioStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");

                            if(!currentRadioStationName.equals("")) {

                                for (int i = 0; i < currentStationsList.size(); i++) {

                                    if (currentStationsList.get(i).getName().toUpperCase()
                                            .equals(currentRadioStationName.toUpperCase())) {

                                        preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();

                                        isStationFound = true;

                                        break;
                                    }
                                }

                            }

                            if (!isStationFound) {

                                preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();
                            }

                            if (currentStationsList.size() > 0) {

                                int currentRadioStationPositionInList = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);

                                if (currentRadioStationPositionInList != -1) {

                                    // Previous station with wrap-around. With 5 stations and the
                                    // current one at index 3, index 2 plays. At index 0, -1 fails
                                    // the first test, so the last index, 4, plays. A station that
                                    // was not found also plays the last one.
                                    if ((currentRadioStationPositionInList - 1) >= 0 && (currentStationsList.size() > (currentRadioStationPositionInList - 1))) {

                                        int currentRadioStationPosition =
                                                currentRadioStationPositionInList - 1;

                                        Station currentRadioStation = currentStationsList.get(currentRadioStationPosition);

                                        playStation(currentRadioStation, currentRadioStationPosition);
                                    } else {

                                        if (currentStationsList.size() > 0) {

                                            int previousRadioStationPosition = currentStationsList.size() - 1;

                                            final Station previousRadioStation =
                                                    currentStationsList.get(previousRadioStationPosition);

                                            playStation(previousRadioStation, previousRadioStationPosition);
                                        }

                                    }
                                } else {

                                    if (currentStationsList.size() > 0) {

                                        int previousRadioStationPosition = currentStationsList.size() - 1;

                                        final Station previousRadioStation =
                                                currentStationsList.get(previousRadioStationPosition);

                                        playStation(previousRadioStation, previousRadioStationPosition);
                                    }

                                }

                            }

                            notificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notification = buildNotification();
                            notification.contentView = buildRemoteViews();

                            if (null == notificationManager) {
                                return;
                            }

                            notificationManager.notify(notificationId, notification);

                        }

                    }

                }
            }

        }

    }

    /**
     * Releases the current player, then persists the chosen station before calling startPlayback.
     * The order matters because startPlayback reads the stream's URL resource id back from
     * preferences instead of taking it as an argument. Writing after the call would replay the old
     * station.
     */
    private void playStation(final Station station, final int stationPosition) {

        if(player !=null) {

            player.release();
        }

        preferences.edit().putInt("CURRENT_RADIO_STATION_ICON_ID", station.getIconId()).apply();
        preferences.edit().putString("CURRENT_RADIO_STATION_NAME", station.getName()).apply();
        preferences.edit().putInt("CURRENT_RADIO_STATION_URL_ADDRESS_ID", station.getUrlAddressId()).apply();
        preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", stationPosition).apply();


        startPlayback();

        // Tells the main activity the paused state, which startPlayback has just set to false.
        broadcastPlaybackState();
    }


    public static void setPaused(boolean pause) {

        paused = pause;
    }

    public static boolean isPaused() {

        return paused;
    }

    /**
     * Builds the base notification, whose tap opens MainActivity as a launcher intent. Callers add
     * the player controls by assigning contentView from buildRemoteViews. On Android O and later,
     * it first creates the low-importance channel with its sound cleared if the channel is absent.
     * Earlier versions use the platform builder without a channel.
     */
    private Notification buildNotification() {

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        Intent clickIntent;

        PendingIntent clickPendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = null;

            // The builder below takes the same id, so the notification targets the channel created
            // here.
            String channelID = "Z9_Armenian_radio_stations_channel_1";

            notificationChannel = notificationManager.getNotificationChannel(channelID);

            if (notificationChannel == null) {

                int importance = NotificationManager.IMPORTANCE_LOW; //Set the importance level

                notificationChannel = new NotificationChannel(channelID,
                        "Z9 Armenian radio stations channel", importance);

                notificationChannel.setDescription("Z9_Armenian_radio_stations_first_channel");
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    channelID);

            clickIntent = new Intent(this, MainActivity.class);
            clickIntent.setAction(Intent.ACTION_MAIN);
            clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            clickPendingIntent =
                    PendingIntent.getActivity(this, 0, clickIntent, 0);

            builder.setContentTitle("Armenian radio stations")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(getString(R.string.app_name))
                    .setAutoCancel(false)
                    .setContentIntent(clickPendingIntent)
                    .setTicker("Armenian radio stations");

            return builder.build();

        } else {

            clickIntent = new Intent(this, MainActivity.class);
            clickIntent.setAction(Intent.ACTION_MAIN);
            clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            clickPendingIntent =
                    PendingIntent.getActivity(this, 0, clickIntent, 0);

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Armenian radio stations")
                    .setContentText("Radio stations")
                    .setContentIntent(clickPendingIntent);

            return builder.build();
        }

    }

    /**
     * Fills the small player layout from the current state. The station icon comes from
     * preferences and is left unset when it is 0. The play or pause glyph follows isPaused, so a
     * paused service shows play. Four buttons each send a start command back to this service, and
     * onStartCommand routes it to handleAction.
     */
    private RemoteViews buildRemoteViews() {

        RemoteViews notificationRemoteViews =
                new RemoteViews(getPackageName(), R.layout.notification_small_player_service);

        int iconId = preferences.getInt("CURRENT_RADIO_STATION_ICON_ID", 0);

        if(iconId != 0) {

            notificationRemoteViews.setImageViewResource(R.id.notification_small_player_radio_icon,iconId);
        }

        notificationRemoteViews.setImageViewResource(R.id.notification_small_player_play_pause_button,
                (isPaused()) ? R.drawable.exo_controls_play
                        : R.drawable.exo_controls_pause);

        notificationRemoteViews.setImageViewResource(R.id.notification_small_player_rewind_button,
                R.drawable.exo_controls_rewind);

        notificationRemoteViews.setImageViewResource(R.id.notification_small_player_forward_button,
                R.drawable.exo_controls_fastforward);

        notificationRemoteViews.setImageViewResource(R.id.notification_small_player_exit_button,
                R.drawable.ic_close_white);

        // All four PendingIntents use request code 1 but carry different actions. Intent matching
        // compares actions, so each button keeps its own intent instead of overwriting the others.
        Intent actionIntent =
                new Intent(getApplicationContext(), ForegroundMusicService.class);
        actionIntent.setAction("action_notification_fast_forward");

        notificationRemoteViews.setOnClickPendingIntent(R.id.notification_small_player_forward_button,
                PendingIntent.getService(getApplicationContext(), 1, actionIntent, 0));


        actionIntent =
                new Intent(getApplicationContext(), ForegroundMusicService.class);
        actionIntent.setAction("action_notification_rewind");

        notificationRemoteViews.setOnClickPendingIntent(R.id.notification_small_player_rewind_button,
                PendingIntent.getService(getApplicationContext(), 1, actionIntent, 0));


        actionIntent =
                new Intent(getApplicationContext(), ForegroundMusicService.class);
        actionIntent.setAction("action_notification_play_pause");

        notificationRemoteViews.setOnClickPendingIntent(R.id.notification_small_player_play_pause_button,
                PendingIntent.getService(getApplicationContext(), 1, actionIntent, 0));


        actionIntent =
                new Intent(getApplicationContext(), ForegroundMusicService.class);
        actionIntent.setAction("action_notification_exit");

        notificationRemoteViews.setOnClickPendingIntent(R.id.notification_small_player_exit_button,
                PendingIntent.getService(getApplicationContext(), 1, actionIntent, 0));

        return notificationRemoteViews;
    }

    /**
     * Builds a new ExoPlayer for the stream whose string resource id is stored in preferences; a
     * stored id of 0 skips everything. Playback starts as soon as the source is prepared. Each
     * successful call increments startCount and clears the paused flag.
     */
    private void startPlayback() {

        int currentRadioStationURLAddressId =
                getSharedPreferences("ArmenianRadioOnline", MODE_PRIVATE).getInt("CURRENT_RADIO_STATION_URL_ADDRESS_ID", 0);

        if (currentRadioStationURLAddressId != 0) {

            // The preference holds a string resource id rather than the URL, so getString resolves
            // it into the stream address.
            final Uri uri = Uri.parse(getString(currentRadioStationURLAddressId));

            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
            final AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            final DefaultTrackSelector trackSelector =
                    new DefaultTrackSelector(this, videoTrackSelectionFactory);

            player = new ExoPlayer.Builder(getApplicationContext())
                    .setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();

            // Produces DataSource instances through which media data is loaded.
            final DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(this,
                            Util.getUserAgent(this, getClass().getSimpleName()),
                            bandwidthMeter);
            final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // A progressive source reads the stream as one continuous resource, and the default
            // extractors detect its container format.
            final ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(
                    dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

            player.setMediaSource(audioSource);
            player.prepare();
            player.setPlayWhenReady(true);

            startCount++;

            setPaused(false);

            // Only the state-change and error callbacks act; the other overrides are empty.
            player.addListener(new Player.Listener() {
                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {

                }

                @Override
                public void onTracksChanged(Tracks tracks) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    // Buffering while no network is connected shows a toast instead of the
                    // buffering broadcast. Any other playback state sends buffering false.
                    if(player.getPlaybackState() == Player.STATE_BUFFERING) {

                        if(!isNetworkAvailable()) {

                            Toast.makeText(getApplicationContext(), "Check your internet connection", Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE");
                            intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_BUFFERING", true);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }

                    } else {

                        Intent intent = new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE");
                        intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_BUFFERING", false);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters parameters) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onPlayerError(PlaybackException error) {

                    // Any playback error stops the whole service, and onDestroy then releases the
                    // player.
                    stopSelfNow();
                }
            });

        }


    }

    /**
     * Pauses by releasing the player entirely instead of calling pause, so resuming builds a new
     * player and reconnects to the live stream. The notification and the local broadcast then
     * report paused as true.
     */
    private void pausePlayback() {

        if(player !=null) {

            player.release();
        }

        setPaused(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification();
        notification.contentView = buildRemoteViews();

        if (null != notificationManager) {
            notificationManager.notify(notificationId, notification);
        }

        broadcastPlaybackState();
    }

    /**
     * Clears the flag before startPlayback, which clears it again, then rebuilds the notification
     * afterwards so its button shows pause.
     */
    private void resumePlayback() {

        setPaused(false);

        startPlayback();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification();
        notification.contentView = buildRemoteViews();

        if (null != notificationManager) {
            notificationManager.notify(notificationId, notification);
        }

        broadcastPlaybackState();
    }

    /**
     * Uses the same local action as the buffering updates, but carries only the paused extra, so
     * receivers tell the two apart by which extra is present.
     */
    private void broadcastPlaybackState() {

        Intent intent = new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE");
        intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_PAUSED", isPaused());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * True only when an active network exists and reports being both connected and available; its
     * only use is choosing the buffering message.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    /**
     * Registers the noisy-audio receiver first. If no telephony service exists, it returns before
     * attaching the call-state listener, so only noisy-audio pausing is active.
     */
    private void registerReceivers() {

        noisyAudioReceiver = new NoisyAudioReceiver();
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyAudioReceiver, intentFilter);

        callStateListener = new CallStateListener();

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (null == telephonyManager) {
            return;
        }

        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Mirrors registerReceivers. The noisy receiver is always unregistered, and the call listener
     * is detached with LISTEN_NONE when telephony exists.
     */
    private void unregisterReceivers() {

        unregisterReceiver(noisyAudioReceiver);

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (null == telephonyManager) {
            return;
        }

        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

    }

    /**
     * Listens for the local action that CountDownTimerService sends when its countdown ends. A
     * true stop extra stops the service, and any other value is ignored.
     */
    private BroadcastReceiver sleepTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean stopMusic = intent.getBooleanExtra("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE_STOP_MUSIC", false);

            if(stopMusic) {

                stopSelfNow();
            }

        }
    };

    private void stopSelfNow() {

        stopSelf();

    }

    /**
     * Returns null, so binding gives no interface and the service is driven only through start
     * commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Goes foreground right after creation with notificationId, so later notify calls
     * replace it. buildNotification does not read preferences, so it can run before preferences is
     * assigned.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Notification notification = buildNotification();
        startForeground(notificationId,notification);

        preferences = getSharedPreferences("ArmenianRadioOnline", MODE_PRIVATE);

        try{

            registerReceivers();
        }catch (final Exception e){



        }

        // Registered after the foreground notification and the preferences are set up, and
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(ForegroundMusicService.this)
                .registerReceiver(sleepTimerReceiver, new IntentFilter("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE"));

    }

    /**
     * Resets the static counters so the next instance's first start command plays again. It then
     * removes the listeners and the foreground notification together with its controls.
     */
    @Override
    public void onDestroy() {

        if(player !=null) {

            player.release();
        }


        startCount = 0;

        paused = false;


        unregisterReceivers();

        LocalBroadcastManager.getInstance(ForegroundMusicService.this).unregisterReceiver(sleepTimerReceiver);

        stopForeground(true);
    }

    /**
     * On the first command after creation, it plays the stored station and adds controls to the
     * notification; later commands only run handleAction. START_NOT_STICKY means the system does
     * not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(startCount == 0) {

            startPlayback();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = buildNotification();
            notification.contentView = buildRemoteViews();

            if (null != notificationManager) {
                notificationManager.notify(notificationId, notification);
            }
        }

        handleAction(intent);

        return START_NOT_STICKY;
    }

    /**
     * Only a ringing call pauses playback. Other call states are ignored, so nothing here resumes
     * it; resuming goes through the play/pause action.
     */
    private class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);

            if(state == TelephonyManager.CALL_STATE_RINGING) {

                pausePlayback();

            }

        }
    }

    /**
     * Pauses when audio output is about to become noisy, for example when headphones are
     * unplugged. The action check guards against any other intent reaching this receiver.
     */
    private class NoisyAudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {

                pausePlayback();
            }
        }
    }
}
