/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The track list is built straight
 * from resource arrays. When those arrays need expanding, the list is requested from
 * Audio210298_PlaylistManager, which returns it through a static getter and a local broadcast.
 * onStart binds the service and registers three LocalBroadcastManager receivers, and onStop
 * unregisters them and unbinds, so player and playlist updates reach the screen only between those
 * calls. Long-press menus lead to track info dialogs filled by background tasks, to share text,
 * and to a permission chain that ends in SetRingtoneService.
 */
package com.mivorio.dev601399.app666070;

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
 * Serves as the click listener for every control button wired in onCreate and as both
 * PlaylistAdapter callbacks. A row tap arrives in onItemClick and a long press builds its menu in
 * onContextMenuCreate; the chosen menu entry then comes back through onContextItemSelected.
 */
public class Audio210298 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body and no super call, so any user-leave handling in
     * MivorioActivity does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean enabled = true;
    /**
     * One checker is shared by all instances; isParentReachable passes it this activity together
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fetches it from AppUtils. It feeds AppUtils.getAppName when share
     * text falls back to naming the app.
     */
    int appNameId = -1;
    /**
     * Last base color other than -1 from onToolbarSwatchReady, painted as the background of the
     * music_controls layout.
     */
    private int swatchColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio210298_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected and onStop
     * leave the reference in place, so methods that test it for null can still reach a service
     * that is no longer bound.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. Context menu actions use it directly when present and otherwise
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction pendingAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ringtone request in flight: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The same
     * number doubles as the permission request code, which lets onRequestPermissionsResult map the
     * result back to a RingtoneManager type.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the track waiting on that request, -1 when none. Both fields are reset
     * together after every outcome.
     */
    private int pendingItemId = -1;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is captured only while the dialog shows, reset to
     * 0 for each new info result, and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are saved and restored with the instance, so a
     * dialog reopened after recreation shows the same text without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView trackTitle;
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * One Toast is reused by showToast, so rapid taps replace the visible message instead of
     * queuing several.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Active color for the player controls, overwritten by applyColors from the toolbar theme or
     * the swatch.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Color for shuffle and repeat while they are off. applyColors derives it from iconColor, or
     * sets it equal to iconColor when the theme attribute is missing.
     */
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Track whose information is being fetched. While it is non-null, preparing progress dialog 3
     * starts a fetch for it; it is saved under "GettingTrackInfo", so an interrupted fetch
     * restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Background fetch currently feeding the progress dialog; cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * URI of a live stream whose last Shoutcast fetch returned null. hasNewTrackInfo compares
     * against it so the same stream is not queried again; volatile makes a write from the listener
     * visible to whichever thread reads it next.
     */
    volatile String lastFailedInfoUri;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK button and its
     * cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * serviceBound is set true only by onServiceConnected, and bindPending is raised before a
     * bindService call. onStart binds only when both are false, which keeps it from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource arrays need expanding by Audio210298_PlaylistManager rather than
     * being built directly. It decides whether onRestart reloads the list and whether onStop saves
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;

    /**
     * These four switches gate context menu entries. Each is checked both when the menu is built
     * and again when its entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share item of the options menu, separately from the context menu's
     * shareEnabled.
     */
    private boolean shareOptionEnabled = true;

    /**
     * When true, the next refreshList or service connection that has both a playlist and a service
     * plays the first track, and the flag is then cleared.
     */
    private boolean playFirstTrack;
    /**
     * Flipped by every blinker tick. A tick with the flag false hides the current time and sets
     * the flag; the next tick shows the time again and clears it.
     */
    private boolean blinkPending = false;
    private final Handler handler = new Handler();
    /**
     * Blinks the current time while playback of this playlist is paused; started on the Paused
     * state and stopped by stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkPending) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkPending = !blinkPending;
            }
        }
    });

    /**
     * Display rotation read at the end of onCreate; stays -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by refreshList or onServiceConnected, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched first because onStart registers every receiver on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio210298_activity_title);
        // The music_controls stub is replaced with the music_controls layout. Passing -1 to
        // setInflatedId leaves the inflated root with the id from its own layout. If nothing is
        // returned, the stub is hidden instead.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up and wired only if the layout has it, so a layout may leave any
        // of them out. Play and pause are kept in fields because setPlayPauseVisible swaps them.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list widget is required: its layout manager is set without a null check, and later
        // methods read its adapter the same way.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        // Becomes true when the saved state shows the info dialog open or an info fetch in
        // progress. The playlist load below then asks for the smaller maximum age.
        boolean showingIdDone = false;
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameId(this);
        }
        // Restores the keys written by onSaveInstanceState; a missing scroll offset reads as 0.
        if (savedInstanceState != null) {
            showingIdDone = (this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
            this.lastFailedInfoUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingIdDone = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // These three flags come back from the bundle. The manager-busy branch below
            // recomputes the expandable flags only when no bundle exists.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // autoPlayTrack keeps -1 unless the launching intent carries a track index.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstTrack = false;
        // When the manager is idle, an expandable list is requested with LOAD and arrives later
        // through PlaylistManagerReceiver. For example, a fresh start passes 86400000 ms, one day,
        // as the maximum age, while a recreation with the info dialog open or a fetch pending
        // passes 0. A list that needs no expanding is built here from the resource arrays and
        // shown at once.
        if (!Audio210298_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Audio210298_track_types, R.array.Audio210298_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist((!this.showingTrackInfo && !showingIdDone) ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander((Context)this);
                // The folder set here is also where asset paths are resolved for track info and
                // what SetRingtoneService receives as the audio folder.
                builder.folder = "Audio210298/playlist_0";
                final Playlist.PlaylistExpander tracksBuilder = builder.addTracks((Context)this, R.array.Audio210298_track_files, R.array.Audio210298_track_titles, R.array.Audio210298_track_descriptions, R.array.Audio210298_track_types);
                tracksBuilder.playMode = Playlist.PlayMode.AUTOMATIC;
                // Shuffle and repeat come from saved preferences, so the built list starts in the
                // modes the user last chose.
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                // The class name serves as the playlist id.
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        }
        else {
            // The manager is still loading or expanding from an earlier instance. On a fresh start
            // the flags are computed here; after recreation the bundle has already restored them.
            // The playlist arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Audio210298_track_types, R.array.Audio210298_track_files));
            }
            // Spinning the refresh icon here works even before the menu exists, because
            // startRefreshAnimation defers the request until onCreateOptionsMenu.
            if (Audio210298_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadAd((Context)this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Passing -1 asks applyColors to take the control color from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * Colors the player controls. A themeColor of -1 means the control color of the
     * R.attr.toolbar_theme theme is used; if that attribute is missing, iconColor keeps its
     * earlier value. Opaque white is also the int -1, so white passed in takes the theme path too.
     * Buttons and time texts get iconColor, while shuffle and repeat start with inactiveIconColor
     * until the indicator updates recolor them for their mode.
     */
    private void applyColors(int themeColor) {
        if (themeColor == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                this.iconColor = themeColor;
            }
        }
        else {
            this.iconColor = themeColor;
        }
        this.inactiveIconColor = this.iconColor;
        // The secondary color is derived from the final iconColor, so it follows whichever swatch
        // or theme result was just chosen.
        final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.getThemedContext(this, themeResId), this.iconColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.iconColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.iconColor);
        }
    }

    /**
     * Receives the toolbar's swatch colors. A baseColor of -1 leaves the controls' background
     * alone, while bottomColor is always handed to applyColors, where -1 again means the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(final int baseColor, final int bottomColor) {
        if (baseColor != -1) {
            this.swatchColor = baseColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        this.applyColors(bottomColor);
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the three receivers. Each receiver field is null after
     * onStop, which lets the next onStart register a fresh one. refreshPlayerUi runs before the
     * binding completes and uses whatever service reference survived from before;
     * onServiceConnected refreshes again once the binding is live.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType((Context)this);
        if (!this.serviceBound && !this.bindPending) {
            // bindPending is raised before bindService, so a later onStart does not bind again
            // while this connection is outstanding.
            this.bindPending = true;
            // The START action and player type 0 travel with the bind intent; flag 1 is
            // Context.BIND_AUTO_CREATE.
            final Intent intent = new Intent("com.mivorio.dev601399.app666070.audio.action.START", (Uri)null, (Context)this, (Class)AudioService.class);
            intent.putExtra("com.mivorio.dev601399.app666070.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts cover state, now-playing text, position, track change and error.
            // AudioServiceReceiver drops all of them unless the service plays this activity's
            // list.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev601399.app666070.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app666070.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev601399.app666070.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev601399.app666070.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Manager results for this activity's playlist requests: loaded, not loaded, saved,
            // expanded and error.
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlayerUi();
    }

    /**
     * Only an expandable list reacts here. An EXPANDED manager status triggers a new expansion,
     * and a SAVED status reloads the saved file with a one-day maximum age; other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio210298_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Stores the scroll position before the screen may be recreated. It also clears
     * retainingInstance, which only the framework's retain call raises again.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd((Context)this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved back through the manager unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Audio210298_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A running cache sync is cancelled; its loop checks isCancelled between items.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again. A bind still pending, or
        // a service that disconnected, is unbound too.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        // Each receiver is unregistered and its field nulled, so onStart registers a new one.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these cached views makes the next refreshPlayerUi look the seek bar up again.
        // Because trackTitle is then null, it also rewrites the title from the service's
        // now-playing text when the service plays this list.
        this.trackTitle = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch, then clears the pending track and the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is measured from the dialog only
     * while it shows; otherwise the key is left out and restores as 0. The pending item is stored
     * only when non-null, so a restored null means no fetch was running.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedInfoUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager to expand the resource arrays into a full list. A builder list with this
     * activity's folder, modes and id but no tracks is handed over through the manager's static
     * setter. The intent carries the four array ids, the save file name and a request to save once
     * expanded. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh icon spins
     * until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), (Class)Audio210298_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander((Context)this);
        builder.folder = "Audio210298/playlist_0";
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio210298_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.FILES_RES_ID", R.array.Audio210298_track_files);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio210298_track_titles);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio210298_track_descriptions);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio210298_track_types);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME", "Audio210298_playlist.json");
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * afterwards, then scrolls to the saved position. With both a playlist and a service it may
     * start playback. A pending autoPlayTrack plays only if the service is stopped, or paused on a
     * different list, and is discarded either way. For example, with the service paused on this
     * same list, an autoPlayTrack of 3 is dropped without playing. Without a service,
     * autoPlayTrack is kept for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter((Context)this, (PlaylistAdapter.OnItemClickListener)this, (PlaylistAdapter.OnContextMenuCreateListener)this, this.playlist, R.layout.audio_list_row_audio210298));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playlistsMatched = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatched)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no auto-play request, playback starts only when a first-track request is
                // pending.
                if (!this.playFirstTrack) {
                    return;
                }
                final boolean playlistsMatched = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatched)) {
                    this.playTrack(0);
                }
            }
            this.playFirstTrack = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other tap plays
     * that row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of one row. The local cursor moves first, then the row is read from the
     * adapter, whose positions match playlist indexes. Nothing more happens unless that row exists
     * and a service reference is held. In that case the whole playlist goes to the service and its
     * play action is started with the index. If the service is not bound yet, the same intent is
     * used to bind and onServiceConnected refreshes the screen; otherwise the screen is refreshed
     * now.
     */
    private void playTrack(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(currentTrack);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // startPosition is zeroed and keeping the position is turned off, so the chosen track starts
            // from the beginning.
            this.audioService.startPosition = 0;
            this.audioService.setKeepPosition(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
            intent.putExtra("com.mivorio.dev601399.app666070.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlayerUi replace the title with the new
            // track's now-playing text.
            this.trackTitle = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll position
     * lives apart from it, in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev601399.app666070.AudioActivity", 0);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local list, the indicator and
     * the saved preference, which is committed synchronously. A non-empty message is shown as a
     * toast; menu selections pass null and stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatModeEnum, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatModeEnum);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatModeEnum;
        }
        this.updateRepeatIndicator(repeatModeEnum);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatModeEnum.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list. Choosing SHUFFLE
     * reshuffles the local list each time; choosing SEQUENTIAL only changes the mode field here.
     * The indicator and the PLAYLIST_MODE preference follow, and a non-empty message is toasted.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleModeEnum, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleModeEnum;
            if (shuffleModeEnum == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleModeEnum;
            // The service's copy is shuffled separately unless it shares the items of this playlist
            if (shuffleModeEnum == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesOrderWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleModeEnum);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleModeEnum.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns null only when no preferences object
     * exists, because a missing key reads as OFF. The fallbacks to the playlist, then the service,
     * then OFF therefore apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode e;
        if ((e = this.getSavedRepeatMode()) == null) {
            if (this.playlist != null) {
                e = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                e = this.audioService.getRepeatMode();
            }
            else {
                e = Playlist.RepeatMode.OFF;
            }
        }
        return e;
    }

    /**
     * Works like getRepeatMode. The saved PLAYLIST_MODE comes first, with a missing key reading as
     * SEQUENTIAL, and the playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode d;
        if ((d = this.getSavedShuffleMode()) == null) {
            Playlist.ShuffleMode sequential;
            if (this.playlist != null) {
                sequential = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                sequential = this.audioService.getShuffleMode();
            }
            else {
                sequential = Playlist.ShuffleMode.SEQUENTIAL;
            }
            d = sequential;
        }
        return d;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf = null;
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return valueOf;
    }

    /**
     * As with the repeat mode, a stored string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf = null;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return valueOf;
    }

    /**
     * Scrolls to the "listIndex" that saveListPosition wrote to this activity's own preferences,
     * defaulting to the top.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }

    /**
     * Saves the first fully visible row. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored instead. With a playlist,
     * the playback state name and the current index are written in the same commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            final int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex;
            if (findFirstCompletelyVisibleItemPosition == -1) {
                listIndex = 0;
            }
            else {
                listIndex = findFirstCompletelyVisibleItemPosition;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon when sharing is on, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set. Its reference is
     * stored so startRefreshAnimation can swap in the progress view, and a request made before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on", and a repeat mode outside ONE_TRACK and
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n;
                switch (this.getRepeatMode()) {
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not marked consumed fall through to the superclass. The
     * shuffle items apply their mode but report false, so the superclass sees them as well. The
     * repeat items are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean consumed = false;
        switch (menuItem.getItemId()) {
            default: {
                consumed = false;
                break;
            }
            // No navigation happens here; the item only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshList can return to it when the
                // expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.share: {
                // When the service has a track, the share text is the listening_to string around
                // the now-playing text, unless that text is empty or equals no_track, followed by
                // the track URI if the track is a URL. For example, "Song A" playing from a URL
                // track gives the listening_to text for "Song A", a space, then the URI. Without a
                // service track, buildShareText describes the local current item. If the text is
                // still empty, the app name is shared.
                String messageText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        messageText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentTrack = this.audioService.getCurrentTrack();
                    if (currentTrack != null && currentTrack.isUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentTrack.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    messageText = this.buildShareText(this.playlist.getCurrentItem());
                }
                String shareText = messageText;
                if (messageText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                consumed = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                consumed = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                consumed = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            // Stop is consumed even when no service is held.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                    consumed = true;
                    break;
                }
                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True when a service is held and its list matches the local one. The player bar, the
     * play/pause swap and AudioServiceReceiver are all gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share.
     * onContextItemSelected reads both back. An invalid position adds nothing, and a null item
     * gets the generic title and no info entry. The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onContextMenuCreate(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, using the item id as the playlist position. An
     * item id of -1 and unknown groups go to the superclass. Every known group returns true, even
     * when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Group 19 deletes the cached copy of the track, through the bound cache service
                // if present, otherwise with a DELETE intent to AudioCacheService.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.mivorio.dev601399.app666070.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", track.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 18 rewinds playback to 0 when the row is the service's current track on
                // this list. With a cache service, setVolume(uri, 0) is then called for the row,
                // and the list is redrawn if anything was done.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setKeepPosition(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setVolume(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setVolume(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Groups 17 and 16 stop or pause, but only when the row is the current track of
                // the list the service is playing.
                case 17: {
                    if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.startPosition = 0;
                        this.audioService.setKeepPosition(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.startPosition = 0;
                        this.audioService.setKeepPosition(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Groups 15 and 14 both play the row.
                case 15: {
                    this.playTrack(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 14: {
                    this.playTrack(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Group 13 cancels a download and needs the bound cache service.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Group 12 starts a download without auto-play for a downloadable track that is
                // not a live stream, falling back to a DOWNLOAD intent when no cache service is
                // bound.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri);
                                break;
                            }
                            final Intent intent2 = new Intent("com.mivorio.dev601399.app666070.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", track.uri);
                            intent2.putExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY", false);
                            this.startService(intent2);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 11 downloads the track and plays it afterwards. A PendingIntent for the
                // PLAY action carries the track index, player type, playlist id, manager prefix,
                // optional title, and a second PendingIntent that loads the saved playlist file.
                // Both get fresh request codes from IdGenerator, because PendingIntents with equal
                // intents and request codes would otherwise be reused.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = track.title;
                            final Intent intent3 = new Intent("com.mivorio.dev601399.app666070.audio.action.PLAY", (Uri)null, (Context)this, (Class)AudioService.class);
                            intent3.putExtra("com.mivorio.dev601399.app666070.extra.TRACK_INDEX", itemId);
                            intent3.putExtra("com.mivorio.dev601399.app666070.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent3.putExtra("com.mivorio.dev601399.app666070.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent3.putExtra("com.mivorio.dev601399.app666070.extra.PLAYLIST_MANAGER_PREFIX", Audio210298_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent3.putExtra("com.mivorio.dev601399.app666070.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio210298_PlaylistManager.createLoadIntent((Context)this, "Audio210298_playlist.json");
                            intent3.putExtra("com.mivorio.dev601399.app666070.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent3, 0);
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(track.uri, false, true, pendingIntent);
                                }
                                else {
                                    final Intent intent4 = new Intent("com.mivorio.dev601399.app666070.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                    intent4.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", track.uri);
                                    intent4.putExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY", true);
                                    intent4.putExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent4);
                                }
                                buildEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }
                            // When no PendingIntent comes back, the user is told the audio service
                            // could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 6 stores the row as pendingItem and shows progress dialog 3, whose
                // onPrepareDialog starts the info fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.pendingItem = selected;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Groups 1 to 3 set the track as ringtone, notification sound or alarm. The
                // system-settings write permission comes first; without it, requestWriteSettings
                // opens the settings screen and onActivityResult resumes the chain.
                case 1: {
                    if (!this.ringtoneEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                    break;
                }
                case 2: {
                    if (!this.notificationEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                    break;
                }
                case 3: {
                    if (!this.alarmEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                    break;
                }
                // Group 4 shares one row's description as plain text, with the app name as
                // fallback, or toasts why it could not.
                case 4: {
                    if (!this.shareEnabled) {
                        break;
                    }
                    Intent intent5 = null;
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            final String shareText = this.buildShareText(selected);
                            String shareText2;
                            if (shareText.length() == 0) {
                                shareText2 = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                            }
                            else {
                                shareText2 = shareText;
                            }
                            intent5 = new Intent("android.intent.action.SEND");
                            intent5.setType("text/plain");
                            intent5.putExtra(Intent.EXTRA_TEXT, shareText2);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent5 != null) {
                        this.startActivity(intent5);
                        break;
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Second step of the ringtone chain. The pending type and row are stored first, because the
     * permission callbacks carry only the request code. Without storage write permission it asks
     * for it, using pendingType as the request code, after a rationale dialog when the platform
     * advises one. With permission it sets the sound now, mapping 1, 2 and 3 to the ringtone,
     * notification and alarm types, and clears the pending request.
     */
    private void checkRingtonePermission(final int pendingType, final int pendingItemId) {
        this.pendingType = pendingType;
        this.pendingItemId = pendingItemId;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // One listener serves both dialog buttons. Any button but
                        // DialogInterface.BUTTON_POSITIVE clears the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio210298.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio210298.this.pendingType);
                                return;
                            }
                            default: {
                                Audio210298.this.pendingType = -1;
                                Audio210298.this.pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio210298.this.pendingType = -1;
                        Audio210298.this.pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
            }
        }
        else {
            switch (pendingType) {
                case 3: {
                    this.setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 1: {
                    this.setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Back presses and outside touches skip the button listener and report to onCancelListener,
     * which is why callers clear the pending request in both places.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Maps the request code back to a sound type. An empty grantResults array, as on an
     * interrupted request, counts as refused. The pending request is cleared after every result,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingItemId = -1;
    }

    /**
     * First step of the ringtone chain. The request is stored, then a dialog offers the system
     * screen for this package's write-settings permission, opened for result code 50. Any other
     * button, or a cancel, clears the request.
     */
    private void requestWriteSettings(final int pendingType, final int pendingItemId) {
        this.pendingType = pendingType;
        this.pendingItemId = pendingItemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev601399.app666070"));
                        Audio210298.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio210298.this.pendingType = -1;
                        Audio210298.this.pendingItemId = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio210298.this.pendingType = -1;
                Audio210298.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned; from API 23,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Takes a fetched or empty Shoutcast result. The fetch state is cleared at once. The dialog
     * change is posted to the handler created with the activity, so it runs on the main thread:
     * the progress dialog is removed, the fields filled, the scroll reset and the info dialog
     * shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio210298.this.removeDialog(3);
                    Audio210298.this.setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio210298.this.showDialog(2);
                    Audio210298.this.hasNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. For example, title "Radio X" with description
     * "Jazz" gives "Radio X", two line separators, then "Jazz". The status line reads online for
     * any nonzero serverStatus, followed by current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are blanked, so their rows hide.
     */
    private void setTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The empty result is matched by identity with ShoutcastInfo.empty(). Any other non-null
        // result fills in the stream lines.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSep = System.getProperty("line.separator");
            if (shoutcastInfo.getDescription().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastInfo.getDescription();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                    .append(this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineSep)
                    .append(this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineSep)
                    .append(this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineSep)
                    .append(this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * True only when a cache service is bound, the path is non-empty and a file exists at the
     * service's local path for it.
     */
    private static boolean isCachedFile(final Audio210298 audio210298, final String filePath) {
        return audio210298.cacheService != null && filePath != null && filePath.length() > 0 && new File(audio210298.cacheService.getLocalPath(filePath)).exists();
    }

    /**
     * False for a null URI and for the stream whose last fetch failed.
     */
    private boolean hasNewTrackInfo(final String uri) {
        return uri != null && !uri.equals(this.lastFailedInfoUri);
    }

    /**
     * Builds the two managed dialogs. Id 2 inflates the info view and keeps it in trackInfoView
     * for onPrepareDialog to fill. Id 3 is an indeterminate progress dialog; cancelling it stops
     * the fetch and removes the dialog, so the next showDialog(3) builds and prepares it afresh.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        if (id == 2) {
            this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder((Context)this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    Audio210298.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Audio210298.this.showingTrackInfo = false;
                }
            }).create();
        }
        else if (id != 3) {
            dialog = super.onCreateDialog(id);
        }
        else {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    if (Audio210298.this.metadataTask != null) {
                        Audio210298.this.metadataTask.cancel(true);
                        Audio210298.this.metadataTask = null;
                        Audio210298.this.pendingItem = null;
                        Audio210298.this.removeDialog(3);
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 3 it starts the info fetch for pendingItem;
     * for id 2 it copies the info fields into the dialog view.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            final AudioItem pendingItem = this.pendingItem;
            // With nothing to fetch, the progress dialog is removed on a later handler turn rather
            // than during its own preparation.
            if (pendingItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio210298.this.removeDialog(3);
                        }
                    });
                }
            }
            else if (pendingItem.type.isLiveStream()) {
                if (this.hasNewTrackInfo(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    final ShoutcastTask.Listener listener = new ShoutcastTask.Listener() {
                        @Override
                        public final void onShoutcastInfo(final ShoutcastInfo info) {
                            // A null result records the URI in lastFailedInfoUri, so the next request
                            // for it skips the fetch.
                            if (info == null) {
                                Audio210298.this.lastFailedInfoUri = pendingItem.uri;
                            }
                            Audio210298.this.showTrackInfo(pendingItem, info);
                        }
                    };
                    final ShoutcastTask shoutcastTask = new ShoutcastTask(listener);
                    this.metadataTask = shoutcastTask;
                    shoutcastTask.execute(new String[] { pendingItem.uri });
                }
                else {
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                }
            }
            else {
                this.pendingItem = pendingItem;
                // For files, the listener clears the fetch state and posts the result. A null
                // result gives a toast. Otherwise the dialog gets the title, artist, album and
                // year from the file, an empty stream section and the item's description, with the
                // scroll reset.
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Audio210298.this.metadataTask = null;
                        Audio210298.this.pendingItem = null;
                        if (Audio210298.this.handler != null) {
                            Audio210298.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio210298.this.removeDialog(3);
                                    if (trackInfo == null) {
                                        Toast.makeText(Audio210298.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    trackInfoTitle = trackInfo.title;
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Audio210298.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened by file descriptor, with the path built from the folder plus
                // the item's URI. For example, folder "Audio210298/playlist_0" and URI "a.mp3"
                // give "Audio210298/playlist_0/a.mp3". openFd throws IOException when the asset is
                // missing or stored compressed, which ends in the error toast.
                if (pendingItem.isAsset()) {
                    final AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
                    this.metadataTask = assetLoadTask;
                    try {
                        String path = pendingItem.uri;
                        // A dialog restored before the list is back takes the list's own folder.
                        final String folder = this.playlist != null ? this.playlist.folder : "Audio210298/playlist_0";
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetLoadTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio210298.this.removeDialog(3);
                                    Toast.makeText(Audio210298.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is read from its URI by TrackInfoTask.
                final TrackInfoTask trackInfoTask = new TrackInfoTask(listener);
                this.metadataTask = trackInfoTask;
                trackInfoTask.execute(new String[] { pendingItem.uri });
            }
        }
        else {
            // Fills the info dialog only while showingTrackInfo is set. The title falls back to
            // the track_has_no_title string. Each other section shows its heading, divider and
            // text only for a non-empty value, with 0 as View.VISIBLE and 8 as View.GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText((CharSequence)this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText((CharSequence)this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText((CharSequence)this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText((CharSequence)this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view; this happens only when there is a description.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio210298.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        }
    }

    /**
     * Result of the write-settings screen opened with code 50. resultCode is not consulted, only
     * the permission itself. With the permission and a request still stored, the chain moves on to
     * the storage permission; without the permission the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingItemId != -1) {
                    this.checkRingtonePermission(this.pendingType, this.pendingItemId);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as having a phone. Otherwise phone type 0,
     * PHONE_TYPE_NONE, means there is no phone radio.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Final step of the ringtone chain. It needs mounted external storage, a playlist and a valid
     * row. Live streams are refused, and on a device without a phone radio the ringtone type is
     * refused while the other two pass. The item, the playlist folder and the type go to
     * SetRingtoneService, which reports back with a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selected = null;
                if (this.playlist.isValidIndex(position)) {
                    selected = this.playlist.getItem(position);
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        // getMediaTypeName supplies the sound name for the message; only the three
                        // RingtoneManager types reach it from here.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent((Context)this, (Class)SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev601399.app666070.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.mivorio.dev601399.app666070.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev601399.app666070.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getMediaTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Valid types are RingtoneManager's ringtone, notification and alarm types; any other value
     * throws IllegalArgumentException.
     */
    private String getMediaTypeName(final int type) {
        String string = "";
        // The labelled block lets each case jump straight to the return.
        Label_0081: {
            switch (type) {
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    string = this.getString(R.string.notification_sound);
                    break Label_0081;
                }
                case RingtoneManager.TYPE_RINGTONE: {
                    string = this.getString(R.string.ringtone);
                    break Label_0081;
                }
                case RingtoneManager.TYPE_ALARM: {
                    string = this.getString(R.string.alarm_sound);
                    break Label_0081;
                }
            }
        }
        return string;
    }

    /**
     * Environment.MEDIA_MOUNTED is the string "mounted"; read-only storage does not match.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Describes a track as "title (artist, album, year)" with empty parts left out. URL tracks get
     * a space plus the URI appended, and the result is wrapped in the listening_to string. For
     * example, title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)",
     * while an album alone gives "Song (Album)". A track without a title is described by its URI,
     * or by an empty string when there is none.
     */
    private String buildShareText(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String c = audioItem.title;
            if (c != null && c.length() > 0) {
                final String f = audioItem.artist;
                final String g = audioItem.album;
                final String h = audioItem.year;
                final boolean b = f != null && f.length() > 0;
                final boolean b2 = g != null && g.length() > 0;
                final boolean b3 = h != null && h.length() > 0;
                String s;
                if (b || b2 || b3) {
                    s = c + " (";
                    if (b) {
                        s += f;
                        if (b2) {
                            s += ", " + g;
                        }
                        if (b3) {
                            s += ", " + h;
                        }
                    }
                    else if (b2) {
                        s += g;
                        if (b3) {
                            s += ", " + h;
                        }
                    }
                    else if (b3) {
                        s += h;
                    }
                    s += ")";
                }
                else {
                    s = c;
                }
                if (audioItem.isUrl()) {
                    string = s;
                    if (s.length() > 0) {
                        string = s + " ";
                    }
                    string += audioItem.uri;
                }
                else {
                    string = s;
                }
            }
            else {
                final String b2 = audioItem.uri;
                string = "";
                if (b2 != null) {
                    string = "";
                    if (b2.length() > 0) {
                        string = audioItem.uri;
                    }
                }
            }
        }
        // The format string is applied even when the description is empty.
        return this.getString(R.string.listening_to, new Object[] { string });
    }

    /**
     * Routes the player buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local list to the service and plays its current index from the
                // start, or index 0 when there is no playlist. Pause and stop only send the
                // service's actions.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
                    int currentTrack;
                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentTrack = 0;
                    }
                    intent.putExtra("com.mivorio.dev601399.app666070.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev601399.app666070.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next move the service when it plays this list. Otherwise they move
                // only the local cursor and redraw the rows, without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Swaps the refresh item for the refresh_progress view. Before the menu exists, the request is
     * remembered in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Receives the bound service through ServiceBinder, then refreshes the screen and reconciles
     * the lists. If the service holds a non-empty list matching the local one, the activity adopts
     * the service's object so both share one cursor and state. If the service has no tracks, it
     * takes the local list, and a different non-empty list is left alone. A pending auto-play or
     * first-track request then runs, and the indicators update.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;
            refreshPlayerUi();
            // If the service is paused on this list, the current time starts blinking, as it would
            // on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateModeIndicators();
        }

        // Only serviceBound is cleared. audioService keeps its reference and bindPending stays
        // set, so onStart does not bind again before onStop.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. mergeCacheFile is called with "audio_cache.dat" before
     * setCacheFile switches the service to this activity's own file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheBound = true;
            cacheService.mergeCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio210298_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            pendingAction = null;
        }
    };

    /**
     * Polls the playback position once a second while playing, rescheduling itself on the seek
     * bar. It stops by itself when the service reference is gone, when onStop has dropped the seek
     * bar, or when playback is no longer playing. A position of -1 is shown as 0:00, and the
     * SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int c = Audio210298.this.audioService.getCurrentPosition();
            if (c != -1) {
                seekBar.setProgress(c);
                setTimeCurrent(TimeFormatter.format(c));
            }
            else {
                seekBar.setProgress(c);
                setTimeCurrent("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Redraws the player bar from the service. When the service plays this list, the bar is
     * enabled, its maximum set to the duration and its progress to the position, and polling
     * starts if playing. The title comes from the service when no title view is cached, no status
     * text exists, or the text reads no_track. Otherwise the bar is disabled and reset, the title
     * shows no_track, blinking stops and the rows are redrawn. The seek bar is looked up again
     * each time, since onStop drops it.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitle == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int c = this.audioService.getCurrentPosition();
                    if (c != -1) {
                        this.seekBar.setProgress(c);
                        this.setTimeCurrent(TimeFormatter.format(c));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                    final int c2 = this.audioService.getDuration();
                    if (c2 != -1) {
                        this.setTimeTotal(TimeFormatter.format(c2));
                    }
                    else {
                        this.setTimeTotal("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed((Runnable) this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only drags by the user seek, and only when the service plays this list;
                        // the time label follows the drag either way.
                        if (b && audioService != null) {
                            if (Audio210298.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(n);
                            }
                            setTimeCurrent(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play or pause is shown according to whether the service is playing.
                this.setPlayPauseVisible(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setTimeCurrent("0:00");
                this.setTimeTotal("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved list file if it is no older than maxPlaylistAge
     * milliseconds. The answer is PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED,
     * which starts an expansion.
     */
    private void loadPlaylist(final long maxPlaylistAge) {
        final Intent intent = new Intent("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.action.LOAD", (Uri)null, (Context)this, (Class)Audio210298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME", "Audio210298_playlist.json");
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        this.startService(intent);
    }

    /**
     * The list is placed in the manager's static slot before the SAVE intent is sent, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.action.SAVE", (Uri)null, (Context)this, (Class)Audio210298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME", "Audio210298_playlist.json");
        Audio210298_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows pause only when playing is reported and the service plays this list, and shows play
     * otherwise. Exactly one of the two is visible when both exist.
     */
    private void setPlayPauseVisible(final boolean b) {
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color. SHUFFLE keeps the current icon and
     * switches it to the active color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode d) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (d) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, and ONE_TRACK shows the repeat-one icon in
     * the active color. ALL_TRACKS shows the repeat icon and ends in the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatModeEnum) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatModeEnum) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor((Context)this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Redraws both indicators from the effective modes, with saved preferences taking precedence.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)s);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; a missing view makes the call do nothing.
     */
    private void setTimeTotal(final String s) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText((CharSequence)s);
        }
    }

    private void setTimeCurrent(final String s) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText((CharSequence)s);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in the saved state even
     * if the title view is missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitle == null) {
            this.trackTitle = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitle != null) {
            this.trackTitle.setText((CharSequence)statusText);
        }
    }

    /**
     * Stops the blinker and forces the current time visible, so a stop during the hidden phase
     * does not leave it invisible. Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrent != null) {
            this.blinker.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with files on
     * storage and with the service's playback. It returns true when any record changed, and
     * onPostExecute then redraws the rows. It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * The activity whose list, cache service and audio service are read.
         */
        Audio210298 activity;

        @Override
        protected final Boolean doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Storage and network state are read once for the whole pass.
                final boolean storageReady = DeviceState.isStorageAvailable();
                final boolean connected = NetworkUtils.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() is compared instead
                    // of the service's item.
                    final AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentTrack() : AudioItem.none();
                    final int count = this.activity.playlist.size();
                    // The loop ends early when the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is not ready, loses that mark. A record in DOWNLOADED status
                                // without the mark gets it if the file exists, and is reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && isCachedFile(this.activity, cacheItem.filePath))) {
                                        this.activity.cacheService.setHasFile(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && isCachedFile(this.activity, cacheItem.filePath)) {
                                        this.activity.cacheService.setHasFile(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.Status state = cacheItem.status;
                                // With network, a QUEUED record of a downloadable track that is
                                // not a live stream restarts its download. A record left PLAYING
                                // or STREAMING that is not the service's current track on this
                                // list becomes STOPPED.
                                if (connected && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    b = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is left unchanged.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                b = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, with the same outcomes as above.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && isCachedFile(this.activity, cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setHasFile(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFile(this.activity, cacheItem.filePath)) {
                                        this.activity.cacheService.setHasFile(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only after a pass that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(final Boolean b) {
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns the seek bar and current time to zero, looking the seek bar up again if onStop
     * dropped it.
     */
    static void resetSeekBar(final Audio210298 audio210298) {
        if (audio210298.seekBar == null) {
            audio210298.seekBar = (SeekBar)audio210298.findViewById(R.id.seekbar);
        }
        if (audio210298.seekBar != null) {
            audio210298.seekBar.setProgress(0);
        }
        audio210298.setTimeCurrent("0:00");
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list
    static void syncPlaylist(final Audio210298 audio210298, final Playlist playlist) {
        // Needs both a service and a list; a service without a list simply receives the new one.
        // When the service's list is not the same as the activity's and does not match the new
        // one, nothing is handed over. For a matching list, the service's own index is reused if
        // it still points at the playing track; otherwise the track is searched in the new list by
        // item, then by URI. For example, if the service's index 4 points elsewhere and the
        // playing track sits at index 2, index 2 becomes current.
        if (audio210298.audioService != null && playlist != null) {
            final Playlist servicePlaylist = audio210298.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.sameAs(audio210298.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audio210298.audioService.getCurrentTrack())) {
                        final AudioItem currentItem = audio210298.audioService.getCurrentTrack();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.state = audio210298.audioService.getState();
            }
            audio210298.audioService.setPlaylist(playlist);
            audio210298.audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev601399.app666070.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev601399.app666070.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results for this activity's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced below. After the replacement, matches
                // would compare against the new list. True when the service has no list or plays
                // the list this activity showed until now.
                boolean equals = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The effective modes are read before the list is replaced and then written onto
                // the new list, so a loaded file keeps the user's current shuffle and repeat
                // choice.
                final Playlist.RepeatMode c = getRepeatMode();
                final Playlist.ShuffleMode d = getShuffleMode();
                final Playlist b = Audio210298_PlaylistManager.getPlaylist();
                if (b != null) {
                    playlist = b;
                    playlist.repeatMode = c;
                    playlist.shuffleMode = d;
                    // syncPlaylist carries the playing position into the new list before it is
                    // shown and saved.
                    syncPlaylist(Audio210298.this, playlist);
                    refreshList();
                    updateModeIndicators();
                    // The merged list is written back through the manager.
                    savePlaylist();
                    if (equals) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // Paused playback of this list starts the time blinking again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from file is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like the loaded case, except that nothing is saved here, because the
                // expand request set SAVE_AFTER_EXPANDING. stopRefreshAnimation runs whether or
                // not a list came back.
                boolean equals2 = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatModeEnum = getRepeatMode();
                final Playlist.ShuffleMode d2 = getShuffleMode();
                final Playlist b2 = Audio210298_PlaylistManager.getPlaylist();
                if (b2 != null) {
                    playlist = b2;
                    playlist.repeatMode = repeatModeEnum;
                    playlist.shuffleMode = d2;
                    syncPlaylist(Audio210298.this, playlist);
                    refreshList();
                    updateModeIndicators();
                    if (equals2) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws on any other string.
                // Only an expansion error changes the screen, by stopping the refresh icon.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev601399.app666070.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts onto the player bar, and ignores every broadcast while the
     * service plays some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev601399.app666070.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.State; valueOf throws for any other
                // value, including null.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.STATE");
                intent.getIntExtra("com.mivorio.dev601399.app666070.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stringExtra)) {
                    default: {
                        break;
                    }
                    // Stopped resets the bar and blanks a title that is not already no_track.
                    case Stopped: {
                        Audio210298.resetSeekBar(Audio210298.this);
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the time.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    // Playing redraws the whole bar, which also restarts position polling.
                    case Playing: {
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    }
                }
                // Rows are redrawn after every state change, whichever state arrived.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev601399.app666070.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position reads as 0.
                    final int intExtra = intent.getIntExtra("com.mivorio.dev601399.app666070.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setTimeCurrent(TimeFormatter.format(intExtra));
                }
            }
            else {
                if ("com.mivorio.dev601399.app666070.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While the service is stopped, new text blanks a
                    // title that is not already no_track instead of showing that text.
                    String stringExtra2 = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.NOW_PLAYING_TEXT");
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                    setTrackTitle(stringExtra2);
                    return;
                }
                // An ERROR broadcast puts its message, when present, in the title line.
                if (!"com.mivorio.dev601399.app666070.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev601399.app666070.broadcast.ERROR".equals(action)) {
                    final String stringExtra3 = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.ERROR_MESSAGE");
                    if (stringExtra3 != null) {
                        setTrackTitle(stringExtra3);
                    }
                }
            }
        }
    }
}
