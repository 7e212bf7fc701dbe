package com.mivorio.dev601399.app666070;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. Screens bind to it through
 * {@link ServiceBinder} and send it the actions returned by the get...Action methods; it reports
 * what it does through local broadcasts and shows a foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev601399.app666070.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, reached by the playlist managers' static calls. Null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track started by PLAY begins, in ms; set back to 0 once used.
     */
    public int startPosition;

    /**
     * When set, stopping a track keeps its position in startPosition, so the next play resumes it.
     */
    private boolean keepPosition;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private State state = State.Stopped;
    MediaPlayer player;

    private LocalBroadcastManager broadcaster;
    private Handler handler;

    /**
     * A PLAY for a playlist the service doesn't hold waits here until the manager has loaded it.
     */
    private String pendingPlaylistId, pendingTitle;
    private int pendingIndex;
    private BroadcastReceiver pendingReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        clearPendingPlay();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.Trigger.MANUAL);
            playCurrent();
        }
        // START and anything else only keep the service running.
        return START_NOT_STICKY;
    }

    //region Actions
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
    //endregion

    /**
     * PLAY: the track at TRACK_INDEX (the current one, or the first, when absent) of the held
     * playlist. A TITLE that the indexed track doesn't have is looked up by title. A PLAYLIST_ID
     * the service doesn't hold has the PLAYLIST_LOAD_INTENT sent and the play waits for the load.
     * PLAY for the paused current track resumes it.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                waitForPlaylist(playlistId, index, title, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
                return;
            }
        }
        playTrack(index, title);
    }

    private void playTrack(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_service_no_playlist));
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            index = -1;
            for (int i = 0; i < playlist.size() && index == -1; i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                }
            }
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_service_track_not_found));
        } else if (state == State.Paused && player != null && index == playlist.getCurrentIndex()) {
            player.start();
            setState(State.Playing);
            showNotification();
        } else {
            play(index);
        }
    }

    private void playCurrent() {
        if (playlist != null && playlist.getCurrentItem() != null) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Starts preparing the track at index; it starts playing once prepared.
     */
    private void play(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
            send(trackChanged);
            Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            send(textChanged);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
        }
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
            stopForeground(true);
        }
    }

    private void stop() {
        if (keepPosition && (state == State.Playing || state == State.Paused) && player != null) {
            startPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
    }

    private void failed() {
        AudioItem item = getCurrentTrack();
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.audio_service_unable_to_play,
                item != null ? getNowPlayingText() : ""));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(State.Playing);
        showNotification();
    }

    /**
     * A finished track is followed by the one the playlist's modes give, or by Stopped at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player || playlist == null) {
            return;
        }
        playlist.next(Playlist.Trigger.COMPLETED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            failed();
        }
        return true;
    }

    private void showNotification() {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(R.id.audio_player_notification, notification);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    //region Waiting for a playlist
    /**
     * Has the playlist manager load the playlist, and gives up when its broadcasts (named with
     * the manager's prefix) say it wasn't loaded.
     */
    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        clearPendingPlay();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        if (managerPrefix != null) {
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                    if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")
                            || PlaylistStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                        clearPendingPlay();
                        broadcastError(getString(R.string.audio_service_no_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(pendingReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            broadcastError(getString(R.string.audio_service_no_playlist));
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            broadcaster.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has just loaded and
     * before it broadcasts it. A play waiting for that playlist takes it and starts.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingIndex;
                        String title = service.pendingTitle;
                        service.clearPendingPlay();
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                        service.playTrack(index, title);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with the expanded playlist before it
     * broadcasts it. A stopped service takes it in place of its outdated copy of that playlist, so
     * the next play starts from the expanded one.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.state == State.Stopped && playlist.matches(service.playlist)) {
                        service.playlist = playlist;
                    }
                }
            });
        }
    }
    //endregion

    //region State for the screens
    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * Whether the track playing comes over the network rather than from the device.
     */
    public boolean isStreaming() {
        AudioItem track = getCurrentTrack();
        return isPlaying() && track != null && track.isUrl();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean hasCurrentTrack() {
        return getCurrentTrack() != null;
    }

    public AudioItem getCurrentTrack() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The current track's title (its uri when it has none), or "" when there is no track.
     */
    public String getNowPlayingText() {
        AudioItem track = getCurrentTrack();
        if (track == null) {
            return "";
        }
        return track.title != null && track.title.length() > 0 ? track.title : track.uri;
    }

    /**
     * Seeks the playing or paused track; before that, sets where the next track starts.
     */
    public void seekTo(int position) {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            send(intent);
        } else {
            startPosition = position;
        }
    }

    /** The position in ms of the playing or paused track, or -1. */
    public int getCurrentPosition() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /** The length in ms of the playing or paused track, or -1. */
    public int getDuration() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }
    //endregion
}
