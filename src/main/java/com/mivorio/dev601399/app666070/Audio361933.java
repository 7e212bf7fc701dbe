/*
 * Shows a playlist of audio tracks in a list and lets the user control playback through a bound
 * AudioService. Transport buttons, list taps and context-menu actions mostly become start-service
 * intents to that service or to a cache service. The playlist is either built directly from
 * resource arrays or obtained from the playlist manager service. The manager answers load, expand
 * and save requests with local broadcasts, and PlaylistManagerReceiver uses them to replace the
 * shared `playlist` field and push it to the service. onStart binds the service and registers the
 * receivers, and onStop saves the list, unbinds and unregisters them, so work that needs the
 * service waits for onServiceConnected. Shuffle and repeat modes persist in shared preferences,
 * and track details come from background metadata tasks shown through numbered dialogs 2 and 3.
 */
package com.mivorio.dev601399.app666070;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen that hosts the playlist and music controls; it is its own click, list-item and
 * context-menu listener, so the adapter calls back into onItemClick and onContextMenuCreate here.
 */
public class Audio361933 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuCreateListener {

    private static boolean firstStart = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True when the track arrays need expanding by the playlist manager; it selects the load,
     * expand and save path over the direct build, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 once and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only while the screen is being
     * recreated, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Base color of the toolbar swatch, painted behind the music controls by onToolbarSwatchReady.
     */
    private int swatchColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361933_activity_title);
    }

    public Audio361933() {
        super();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cached contents of the track-info dialog (id 2); onSaveInstanceState and onCreate round-trip
     * them so the dialog can be refilled after recreation without fetching again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that came before the refresh menu item
     * existed; onCreateOptionsMenu applies it once the item is created.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists, since only those can be re-expanded.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction pendingAction;
    /**
     * Background cache-status pass; onStop cancels it so it does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index requested by the launching intent, with -1 meaning none; whichever of
     * onServiceConnected or refreshPlaylistView can act first plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the receivers, and onCreate
        // always runs before onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361933_activity_title);
        // inflate and wire up the control buttons
        this.initializeControls();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change, which fits because
        // every row uses the same row layout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Computed once per instance; -1 marks it as not yet looked up, and the share actions read
        // it for the app-name fallback text.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        // reload any saved state
        boolean wasShowingTrackInfo;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastFailedInfoUri = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info fetch was still running when state was saved; it
            // is counted as showing info so the playlist below is loaded fresh.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Only a saved title is put back; otherwise the title stays empty until the
                // service or refreshControls supplies one.
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        // see if there is an intent with an autoPlayTrack
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, its result broadcast will supply the
        // list, so a second request is not sent.
        if (!Audio361933_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio361933_track_types,
                    R.array.Audio361933_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved playlist; force a fresh load if track info is being shown
                long maxAgeMillis;
                // A pending track-info fetch restored from state counts as showing info, so it also
                // forces age 0.
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    // One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); the manager is
                    // asked for a saved list no older than this.
                    maxAgeMillis = ONE_DAY_MILLIS;
                } else {
                    maxAgeMillis = 0L;
                }
                // The answer arrives asynchronously as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
                // which makes the receiver call expandPlaylist.
                loadPlaylistFile(maxAgeMillis);
            } else {
                // not expandable: build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio361933/playlist_2";
                // addTracks returns the expander itself, filled from the four parallel arrays of
                // files, titles, descriptions and types, so entry i of each array describes the
                // same track.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio361933_track_files,
                        R.array.Audio361933_track_titles,
                        R.array.Audio361933_track_descriptions,
                        R.array.Audio361933_track_types);
                tracks.playMode = Playlist.PlayMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name identifies this screen's playlist; the same id is sent as
                // PLAYLIST_ID when a download is set to start playback.
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                // The direct build needs no broadcast, so the adapter is created and any autoplay
                // is attempted right away.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag and refresh item are computed here; after
            // recreation the saved values from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio361933_track_types,
                        R.array.Audio361933_track_files);
                needRefreshAction = playlistExpandable;
            }
            // if we're expanding, show the progress spinner
            if (Audio361933_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, this only sets startProgressPending, and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    int appNameId = -1;
    /**
     * Context action (1 ringtone, 2 notification, 3 alarm) and list position waiting for a
     * permission; -1 in both means nothing is pending, and every grant, refusal or cancel path
     * resets them.
     */
    private int pendingPermissionRequest = -1, pendingPermissionPosition = -1;
    /**
     * Replaced in every onStart by the value stored in the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so that a quick series of mode changes replaces the shown text instead
     * of queuing several toasts.
     */
    private Toast statusToast = null;
    /**
     * Both start at the same fixed value and are overwritten by applyThemeColors, which onCreate
     * calls before any icon is tinted.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;

    /**
     * With -1 the primary color comes from the toolbar theme attribute, and if that attribute is
     * missing primaryColor keeps its previous value. Any other value is used directly. The
     * secondary color starts equal to the primary and is then adjusted through the theme. Primary
     * tints play, pause, previous, next and the time and title labels; secondary tints the shuffle
     * and repeat indicators.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = themeColor;
        }
        // default secondary to same as primary
        secondaryColor = primaryColor;
        // now adjust secondary color for theme if set
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }
        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLabel = (TextView) findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(primaryColor);
        }
        TextView positionLabel = (TextView) findViewById(R.id.time_current);
        if (positionLabel != null) {
            positionLabel.setTextColor(primaryColor);
        }
        ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationLabel = (TextView) findViewById(R.id.time_total);
        if (durationLabel != null) {
            durationLabel.setTextColor(primaryColor);
        }
    }

    // apply swatch to controls
    @Override
    protected void onToolbarSwatchReady(int baseColor, int bottomColor) {
        // -1 means no swatch base color, so the control background is left alone; bottomColor goes
        // to applyThemeColors, where -1 again falls back to the theme.
        if (baseColor != -1) {
            swatchColor = baseColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(bottomColor);
    }

    /**
     * Lower-cases the fixed word and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        return eventName + "_event";
    }

    /**
     * The empty body does not call the superclass, so no leave-hint handling runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds if either is set, which covers a bind still in flight.
     */
    private boolean serviceBound, bindRequested;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps its service in an object read through get(); the null checks that
            // follow allow for that returning null.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Controls are refreshed first with the new service reference, before the playlist
            // reconciliation below.
            refreshControls();
            // if paused on this playlist, start the blinker now
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list that matches ours, its instance is
            // adopted so both share one current index and state; otherwise the service is given
            // our list.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // check if they match
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Resets the start position and position keeping, so the next play starts
                        // at the beginning of the track.
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // no list or empty list in the service, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                }
                // A track from the launching intent takes priority over a pending autoplay of
                // track 0; both are cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays true, so onStart does not bind
            // again while onStop still unbinds.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Each time the cache service connects it merges entries from the shared cache file
            // and then switches to this screen's own file, in that order.
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio361933_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A stored cache action is dropped along with the connection it would have run
            // against.
            pendingAction = null;
        }
    };

    // interface widgets
    private SeekBar seekBar;
    /**
     * View references are looked up lazily and re-fetched when null; onStop nulls the title and
     * seek bar so they are found again after a restart.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The running info fetch (stream status, asset or remote metadata); onDestroy and the progress
     * dialog's cancel listener cancel it.
     */
    MetadataTask metadataTask;

    @Override
    public void onClick(View target) {
        // A null view gives no id to dispatch on, so the click is dropped.
        if (target == null) {
            return;
        }
        int id = target.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our list to the service even when it was playing another one, then
                // asks for our current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev601399.app666070.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                // Player type 0 is sent with play requests here, the same value onStart uses when
                // binding.
                intent.putExtra("com.mivorio.dev601399.app666070.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on our list it changes track itself; otherwise only the local
            // selection moves and the list is redrawn to show the new highlight, with no playback
            // started.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL marks the step as user-driven, unlike the automatic advance at the
                    // end of a track.
                    playlist.next(Playlist.Trigger.MANUAL);
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and repeat cycles OFF → ONE_TRACK → ALL_TRACKS
            // → OFF; each change is stored and its state is announced in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    private void initializeControls() {
        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set button click listeners
        if (playButton == null) {
            // Play and pause are kept in fields because setPlayButtonsVisible switches them often;
            // the other buttons only need a listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
    }

    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 ms = 86,400,000, the maximum playlist age accepted
     * on a normal load.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    @Override
    public void onStart() {
        super.onStart();
        // Check what type of player we should be using
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // start and bind the service
            Intent intent = new Intent("com.mivorio.dev601399.app666070.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev601399.app666070.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // register a receiver to get track change events and service errors
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev601399.app666070.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // register a receiver to get ringtone events
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev601399.app666070.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev601399.app666070.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // register a receiver to get PlaylistManager events
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Uses whatever service reference is held; before the first connection it is null, so the
        // controls show the idle, no-track state.
        refreshControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-checked. A manager status of EXPANDED triggers a fresh
        // expansion and SAVED a reload of the file up to one day old; any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio361933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved on every pause, so they survive even if
        // the process is then killed.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // save the playlist if needed
        if (playlistExpandable &&
                !Audio361933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind from service, also when the bind is still pending or the service disconnected
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // unset controls so we will get new references
        trackTitleView = null;
        seekBar = null;
        // The spinner on the menu item stops with the screen; an expansion that finishes later
        // stops it again through the receiver.
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // cancel any info retrieval
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change that is in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The item is saved only while a fetch is running; onCreate treats its presence as showing
        // info.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastFailedInfoUri);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // The application context keeps the manager request independent of this screen's lifetime.
        Intent intent = new Intent("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio361933_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio361933/playlist_2";
        expander.playMode = Playlist.PlayMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // The list built here, without calling addTracks, carries the folder, modes and id; the
        // manager fills in the tracks from the resource ids in the intent.
        Playlist initialPlaylist = expander.build();
        Audio361933_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio361933_track_files);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio361933_track_titles);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio361933_track_descriptions);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio361933_track_types);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME", "Audio361933_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not save again.
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshSpin();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls hand it the new list so the RecyclerView keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio361933));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition before any autoplay starts.
        restoreListPosition();
        // if we are waiting to autoplay
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatched = playlist.matches(audioService.getPlaylist());
                // play now if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatched) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With nothing pending there is nothing to reset, so the method ends here.
                    return;
                }
                boolean playlistsMatched = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatched) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the list first so the service receives it already pointing at
            // the chosen track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter audioAdapter =
                ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem track = null;
        if (audioAdapter != null) {
            // The adapter and the playlist share indexes, so a null item here means the position
            // is outside the list and nothing is played.
            track = (AudioItem) audioAdapter.getItem(index);
        }
        if (track != null && audioService != null) {
            // set new list and index
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setKeepPosition(false);
            // tell the service to play
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev601399.app666070.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes the next title update look the view up again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind; controls
            // refresh later through onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes; the list position uses the
        // screen's own preferences from getPreferences.
        return getSharedPreferences("com.mivorio.dev601399.app666070.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the local list, the icon and preferences, in that order; a
     * null or empty status skips the toast, which the menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // store for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editPrefs.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Turning shuffle on reorders our list. The service list is reordered only when it does not
     * already share our list's order, or when we have no list. Switching to SEQUENTIAL only
     * changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean rebuildServiceList;
                if (playlist != null) {
                    rebuildServiceList = !serviceList.sharesOrderWith(playlist);
                } else {
                    rebuildServiceList = true;
                }
                if (rebuildServiceList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // store for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * loadRepeatMode falls back to OFF when nothing is stored, so the list and service fallbacks
     * below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentMode = loadRepeatMode();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    currentMode = audioService.getRepeatMode();
                } else {
                    currentMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return currentMode;
    }

    /**
     * Same lookup order as getRepeatMode: the stored value first, then the list, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentMode = loadShuffleMode();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    currentMode = audioService.getShuffleMode();
                } else {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return currentMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Keys in the screen's own preferences for the scroll row, the current track and the player
     * state.
     */
    private static final String LIST_INDEX = "listIndex",
            PREFS_CURRENT_TRACK = "currentTrack",
            PREFS_PLAYER_STATE = "playerState";

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list scrolls to row 0.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example when the list is empty or no row fits fully on screen, is
            // stored as 0, so restoring does not scroll to -1.
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt(LIST_INDEX, firstCompletelyVisible);
                    // The player state and current index are stored only when a list exists; the
                    // scroll row is stored either way.
                    if (playlist != null) {
                        editPrefs.putString(PREFS_PLAYER_STATE,
                                playlist.state.name());
                        editPrefs.putInt(PREFS_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the item is forced onto the toolbar as an icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            // show share menu as button
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping a reference to the refresh item lets start/stopRefreshSpin swap its action view,
        // and a spinner requested earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle mode item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int modeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // check the current repeat mode item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so only ONE_TRACK and ALL_TRACKS need a case.
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                item = subMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            // The repeat items count as handled only when a list exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            // consumed stays false for the shuffle items, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share: {
                String messageText = "";
                // Share text comes from the service's now-playing text, with the track URI added
                // for URL tracks, then from the local current item, and finally from a default
                // that names the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0
                            && !status.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, status);
                    }
                    // append the track URI if it should be shared
                    AudioItem currentTrack = audioService.getCurrentTrack();
                    if (currentTrack != null && currentTrack.isUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentTrack.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    messageText = buildTrackLabel(playlist.getCurrentItem());
                }
                // if no message, use default
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        messageText);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list reopens at the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private boolean isPlayingThisPlaylist() {
        // matches compares our list with the service's list; a null service or a null local list
        // counts as not playing ours.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the list position; onContextItemSelected decodes both.
        if (playlist != null && (playlist.isValidIndex(position))) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and a phone radio; notification and alarm need only
            // their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        // Item id -1 carries no list position, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selected;
        switch (item.getGroupId()) {
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // The settings-write grant is checked first; once it is held, storage access
                    // is requested, and both routes end in setRingtoneOrSound with the same
                    // request code.
                    if (!canWriteSettings()) {
                        requestSettingsAccess(1, position);
                    } else {
                        requestStorageAccess(1, position);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsAccess(2, position);
                    } else {
                        requestStorageAccess(2, position);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsAccess(3, position);
                    } else {
                        requestStorageAccess(3, position);
                    }
                }
                break;
            }
            case 4: { // share
                if (shareEnabled) {
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        if (selected != null) {
                            String messageText = buildTrackLabel(selected);
                            // buildTrackLabel wraps its text in the listening-to string, so this
                            // fallback covers an empty result only.
                            if (messageText.length() == 0) {
                                messageText = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: { // track info
                if (playlist != null) {
                    selected = playlist.getItem(position);
                    if (selected != null) {
                        // pendingItem is the hand-off to onPrepareDialog(3), which starts the
                        // fetch once the progress dialog is about to show.
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // download and play when done
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be cached.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Distinct request codes keep each PendingIntent separate, because equal
                        // intents with the same request code would resolve to one shared
                        // PendingIntent.
                        int playRequestCode = IdGenerator.next();

                        Playlist currentPlaylist = Audio361933.this.playlist;
                        String trackTitle = track.title;

                        intent = new Intent("com.mivorio.dev601399.app666070.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev601399.app666070.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev601399.app666070.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev601399.app666070.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev601399.app666070.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio361933_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev601399.app666070.extra.TITLE", trackTitle);
                        }
                        // lets the service reload the playlist
                        Intent plmLoadIntent =
                                Audio361933_PlaylistManager.createLoadIntent(
                                        this, "Audio361933_playlist.json");
                        PendingIntent plmLoadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), plmLoadIntent, 0);
                        intent.putExtra("com.mivorio.dev601399.app666070.extra.PLAYLIST_LOAD_INTENT",
                                plmLoadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, playRequestCode,
                                intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // The cache service fires the wrapped play intent once the
                                // download finishes; without a connection, the same request is
                                // sent as a DOWNLOAD intent with AUTOPLAY set.
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                // start the cache service through an intent
                                intent = new Intent(
                                        "com.mivorio.dev601399.app666070.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            // start the cache service through an intent
                            intent = new Intent(
                                    "com.mivorio.dev601399.app666070.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI",
                                    track.uri);
                            // AUTOPLAY false makes this a plain download with no play request
                            // attached.
                            intent.putExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a connected cache service; no intent fallback is sent here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // The pause only happens when the service is on this playlist and the position
                    // is its current track.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track the service seeks to 0 and the cache service's
                    // setVolume is called with 0 for its URI; for other tracks only the setVolume
                    // call is made. The list redraws only if one of these ran.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setVolume(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setVolume(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // Without a connection, deletion is sent as a DELETE intent to the
                            // cache service.
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            // start the cache service through an intent
                            intent = new Intent(
                                    "com.mivorio.dev601399.app666070.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports the item as consumed, even when a guard skipped the
        // action.
        return true;
    }

    /**
     * Ringtone, notification and alarm entries are off, so onContextMenuCreate adds only
     * track-info and share.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private void requestStorageAccess(int requestCode, int position) {
        // The pending fields are set before any dialog or request, because the rationale dialog
        // and onRequestPermissionsResult read them later.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener proceed = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio361933.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showPermissionDialog(message, proceed, cancel);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // The permission is already granted, so the action runs at once and the pending fields are
        // cleared.
        switch (requestCode) {
            case 1: {
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                // Context group and request code 3 (alarm) maps to TYPE_ALARM, not 3, which
                // getRingtoneTypeLabel would reject.
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener proceed,
                                      DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The positive and negative buttons share one listener, which tells them apart by the
        // button code it receives.
        android.support.v7.app.AlertDialog.Builder dialogBuilder =
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, proceed)
                        .setNegativeButton(android.R.string.cancel, proceed)
                        .setOnCancelListener(cancel);
        dialogBuilder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as a refusal,
                // so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending fields are cleared after every result, granted or not, including codes passed to
        // the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * A request code separate from 1 to 3, so onActivityResult can tell the settings screen's
     * return from other results.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private void requestSettingsAccess(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener proceed = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user grants this package permission to
                        // modify system settings; the outcome is checked again in
                        // onActivityResult.
                        Intent settingIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingIntent.setData(Uri.parse("package:com.mivorio.dev601399.app666070"));
                        startActivityForResult(settingIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showPermissionDialog(message, proceed, cancel);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android M the write-settings permission has no runtime grant, so it counts as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Track whose information is being fetched; it is parcelled into the saved state so the fetch
     * can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * volatile, so a failed URI written on one thread is seen by reads on another.
     */
    volatile String lastFailedInfoUri;

    private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
        // The finished task and item are cleared right away, so a later cancel of the progress
        // dialog finds nothing to cancel.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler created with the screen, since this can be
            // reached from a task callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // remove the progress dialog before showing the info
                    removeDialog(3);
                    // The empty info object is compared by reference; it marks a stream whose
                    // server status was not fetched, and the track is then shown without server
                    // details.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (shoutcastInfo.getDescription().length() > 0) {
                            trackInfoTitle = track.title
                                    + lineSep
                                    + lineSep
                                    + shoutcastInfo.getDescription();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        String shoutcastStatus = getString(
                                shoutcastInfo.serverStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        trackInfoShoutcast = shoutcastStatus
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream status gives no artist, album or year, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canFetchInfo(track.uri);
                }
            });
        }
    }

    private boolean canFetchInfo(String uri) {
        // A null URI, or the URI whose stream query last failed, is not fetched again. For
        // example, after a failed stream S, asking for S again shows the empty info at once, while
        // another stream is still queried.
        return uri != null && !uri.equals(lastFailedInfoUri);
    }

    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * reach its text views and scroll position.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The dialog creates its view once; onPrepareDialog fills it each time the dialog
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // Closing the dialog by OK or by cancel clears the flag, so the
                                // info is neither restored nor saved again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the running fetch, and removeDialog discards
                                // the progress dialog so the next showDialog(3) creates a fresh
                                // one.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Track Information
                // Every section (artist, album, year, stream status, description) is shown only
                // when its text is non-empty, and its heading and divider are hidden with it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // restore the saved scroll position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling before layout would have no content to move.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // Getting track info
                // Three sources are used: live streams query the stream server, packaged assets
                // are read locally, and other tracks are read remotely. Every path ends in
                // showTrackInfo or a posted dialog-2 display.
                final AudioItem track = pendingItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // live stream: query the stream server's status
                        if (canFetchInfo(track.uri)) {
                            pendingItem = track;
                            ShoutcastTask.Listener metadataReceiver = new ShoutcastTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // A null result records this URI as failed, so canFetchInfo
                                    // skips it next time, but the dialog still appears with the
                                    // empty details.
                                    if (info == null) {
                                        lastFailedInfoUri = track.uri;
                                    }
                                    showTrackInfo(track, info);
                                }
                            };
                            ShoutcastTask shoutcastTask = new ShoutcastTask(metadataReceiver);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(track.uri);
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = track;
                        MetadataTask.Listener receiver = new MetadataTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                                    final String artist, final String year) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // An empty or missing metadata title falls back to the
                                            // playlist's own title for the track.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (track.isAsset()) {
                            // read the metadata from the packaged asset
                            AssetLoadTask assetLoadTask = new AssetLoadTask(receiver);
                            metadataTask = assetLoadTask;
                            try {
                                String uri = track.uri;
                                // A dialog restored before the list is back takes the list's own folder.
                                String assetPath = playlist != null ? playlist.folder : "Audio361933/playlist_2";
                                if (assetPath != null && !"".equals(assetPath)) {
                                    uri = assetPath + "/" + uri;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(uri);
                                assetLoadTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(track, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // read the metadata remotely
                            TrackInfoTask trackInfoTask = new TrackInfoTask(receiver);
                            metadataTask = trackInfoTask;
                            trackInfoTask.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that lost it, the progress
                    // dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Returning from the settings screen with the grant chains straight into the storage
            // check for the remembered action; without it the pending action is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestStorageAccess(
                            pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts; onReceive only
     * compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev601399.app666070.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev601399.app666070.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setRingtoneOrSound(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        // The sound is handed to a service that needs mounted external storage; without it a toast
        // names the sound type and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            Playlist actionList = playlist;
            AudioItem selected = null;
            if (actionList != null) {
                if (actionList.isValidIndex(position)) {
                    selected = actionList.getItem(position);
                }
                if (selected != null) {
                    if (!selected.type.isLiveStream()) {
                        boolean isTelephony = hasTelephony();
                        // A ringtone needs a phone radio. Notification and alarm sounds
                        // are allowed without one.
                        if (isTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the list's folder for resolving asset
                            // paths, and the RingtoneManager type.
                            intent.putExtra("com.mivorio.dev601399.app666070.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.mivorio.dev601399.app666070.SetRingtoneService.AUDIO_FOLDER", actionList.folder);
                            intent.putExtra("com.mivorio.dev601399.app666070.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // a live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // no external storage to copy the audio to
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The sound type is RingtoneManager's ringtone, notification or alarm type. Any other value
     * throws IllegalArgumentException, including the request code 3.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    // builds the "listening to" share text for a track
    private String buildTrackLabel(AudioItem track) {
        // With a title, any artist, album and year are appended in brackets separated by commas.
        // For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and URL
        // tracks get a space and their URI added. Without a title only the URI is used, and the
        // result is always wrapped in the listening-to string.
        String label = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For URL tracks the URI follows the title after a space, or stands alone if the
                // title is empty.
                label = track.isUrl() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    label = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    // brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist loaded) {
        // Moves the service onto a newly loaded list while keeping its current track. If the
        // service list is not our current instance and does not match the loaded one, the service
        // is left alone. Otherwise its index is reused when its item is still the playing track,
        // or else the playing track is found in the new list by item and then by URI.
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.matches(loaded)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.same(serviceList.getItem(currentIndex), audioService.getCurrentTrack())) {
                        AudioItem currentTrack = audioService.getCurrentTrack();
                        if (currentTrack != null) {
                            currentIndex = loaded.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the loaded list's own
                    // current index unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the new list shows the same playing or paused
                // highlight.
                loaded.state = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Re-tints both mode icons from the stored modes; called after connection and after each load
     * or expand.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the field is replaced: the service counts as on the old list if
                // it has no list or its list matches ours, and then it is moved onto the new one
                // below.
                boolean serviceOnOldList = audioService != null ?
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)
                        : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerList = Audio361933_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    // The manager's list replaces ours but keeps the user's stored shuffle and
                    // repeat modes.
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is saved back straight away, which refreshes the saved file.
                    savePlaylistFile();
                    if (serviceOnOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved list, so build one
                expandPlaylist();
            } else if ("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, except that no save is made here because the
                // expand request already saves.
                boolean serviceOnOldList = audioService != null ?
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)
                        : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerList = Audio361933_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (serviceOnOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpin();
            } else if (!"com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED broadcasts need no action. For an error, the status extra names a
                // PlaylistStatus; only ERROR_EXPANDING has visible work to undo, the spinner.
                // valueOf throws IllegalArgumentException for an unknown name.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore events unless the service is playing our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev601399.app666070.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev601399.app666070.extra.STATE");
                intent.getIntExtra("com.mivorio.dev601399.app666070.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not an AudioService.State
                // name.
                AudioService.State state =
                        AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the time to 0:00 before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // After a stop the title is cleared, unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshControls re-reads the duration and starts the once-a-second
                        // progress updater.
                        refreshControls();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // the adapter highlights the current player state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev601399.app666070.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev601399.app666070.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev601399.app666070.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra(
                                "com.mivorio.dev601399.app666070.extra.NOW_PLAYING_TEXT");
                // A stopped service sending a non-empty text while the title is not the
                // placeholder results in an empty title, matching the cleared title after a stop;
                // an empty text shows the placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev601399.app666070.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev601399.app666070.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra(
                                "com.mivorio.dev601399.app666070.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the screen, so it posts to the main thread's looper; showTrackInfo and the
     * metadata callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    // toggles the current time label while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself one second later only while playing, so
     * the updater stops after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1, meaning none is known, is written to the seek bar as
                        // is while the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // keep updating once a second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean blinkVisible = false;

    private void setTotalTime(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * Last text shown as the title, saved across recreation and compared with the no-track string
     * to decide whether it may be replaced.
     */
    private String statusText;

    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so it is never left hidden at an off blink
        // phase; with no label reference nothing is stopped.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshSpin() {
        // Without the menu item the spinner cannot be shown yet, so the request is recorded for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    private void refreshControls() {
        // The seek bar is looked up again on every refresh; if the controls were not inflated,
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service is not on our list every control resets to the idle, no-track state;
        // otherwise the seek range, times and title come from the service.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // set the title if we don't already have one
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString
                                (R.string.no_track))) {
                    String status = audioService.getNowPlayingText();
                    setTrackTitle(status);
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 for the total time.
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress,
                                                    boolean fromUser) {
                    // Only user drags seek, and only while the service is still on our list; the
                    // label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean playing = audioService.isPlaying();
            setPlayButtonsVisible(playing);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylistFile(long maxPlaylistAge) {
        // The manager reads the file and answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED
        // when no file within the age limit exists.
        Intent intent = new Intent("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.action.LOAD",
                null, this, Audio361933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME", "Audio361933_playlist.json");
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.action.SAVE",
                null, this, Audio361933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME", "Audio361933_playlist.json");
        // The list is handed to the manager through its static current-playlist slot before the
        // SAVE intent, so the service saves this list.
        Audio361933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean servicePlaying) {
        // Pause is shown only when the service is playing and on our list; for example, music
        // playing from another list still shows play here.
        boolean playing = servicePlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode value) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and tints it with the primary color; any other
            // mode resets to the shuffle drawable with the secondary color.
            switch (value) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode value) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (value) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The later primary-color filter is the one left in effect for ALL_TRACKS.
                    repeat.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    // ONE_TRACK uses the repeat-one drawable so it can be told apart from
                    // ALL_TRACKS, which is also tinted primary.
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Screen rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused, so a new message replaces the one on
            // screen.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private boolean cachedFileExists(String uri) {
        // True only when the cache service is connected, the URI is non-empty and the service's
        // local path for it exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // brings the cache status of each playlist track up to date
    final class CacheSyncTask extends AsyncTask {
        Audio361933 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped after cancel(true) from onStop, so a cancelled pass does not touch the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network availability are sampled once for the whole pass.
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.none() stands as the current
                    // track so no row is taken for the playing one.
                    AudioItem currentTrack = playingThisPlaylist
                            ? activity.audioService.getCurrentTrack() : AudioItem.none();
                    int count = activity.playlist.size();
                    // Checking isCancelled in the loop condition ends the pass early once onStop
                    // cancels it.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentTrack);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded whose file is missing, or
                                    // whose storage is unavailable, loses its file flag.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setHasFile(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setHasFile(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads resume only with a network connection and only
                                // for downloadable tracks that are not streams.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is reconciled; play statuses are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded file that is still present needs no change, so
                                    // the loop moves on without marking the list changed.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setHasFile(uri, false);
                                } else {
                                    // Only DOWNLOADED statuses without the flag are rechecked
                                    // here; all other statuses are skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setHasFile(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
