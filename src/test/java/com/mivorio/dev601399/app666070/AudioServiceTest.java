/*
 * Drives AudioService by calling onStartCommand with its play, pause, stop, next and previous
 * actions and by firing the shadow MediaPlayer's completion and error listeners. Each track URL is
 * registered with ShadowMediaPlayer as 60-second media, so preparing and playing finish when the
 * main looper idles. A local receiver turns each broadcast into a short string such as
 * "STATE:Playing" or "TRACK:1" in events; send and complete clear that list first, so each
 * assertion covers only the broadcasts from one step, in order.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService driven through the actions the screens send, with the state and broadcasts they read.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev601399.app666070.";

    /**
     * Broadcasts of the current step as "NAME:value" strings, in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;
    private AudioService service;
    private Playlist playlist;

    /**
     * Builds a fresh list each call, so the two playlists in the last test do not share one; the
     * URLs match the media registered in setUp.
     */
    private static List<AudioItem> tracks() {
        List<AudioItem> items = new ArrayList<>();
        for (String name : new String[]{"A", "B", "C"}) {
            items.add(new AudioItem(name, "http://localhost/" + name + ".mp3", null, AudioItem.Type.FILE));
        }
        return items;
    }

    @Before
    public void setUp() {
        for (String name : new String[]{"A", "B", "C"}) {
            // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, which
            // getDuration reports back.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/" + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist(tracks());
        // Differs from the "saved" id in the last test, so that play is for another playlist.
        playlist.id = "list";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The prefix is stripped so the switch uses short names; only ERROR reaches the
                // default, as five actions are registered.
                String action = intent.getAction().substring((P + "broadcast.").length());
                switch (action) {
                    case "STATE_CHANGED":
                        events.add("STATE:" + intent.getStringExtra(P + "extra.STATE"));
                        break;
                    case "TRACK_CHANGED":
                        events.add("TRACK:" + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
                        break;
                    case "NOW_PLAYING_TEXT_CHANGED":
                        events.add("TEXT:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                        break;
                    case "POSITION_CHANGED":
                        events.add("POSITION:" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                        break;
                    default:
                        events.add("ERROR:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves the extra out, so the action carries no track index.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        events.clear();
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void complete() {
        events.clear();
        // Simulates the current track reaching its end.
        shadowOf(service.player).invokeCompletionListener();
        idle();
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        service.setPlaylist(playlist);
        // Playing index 1 yields Preparing, the track index, its title, then Playing, in that
        // order.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE:Preparing", "TRACK:1", "TEXT:B", "STATE:Playing"), events);
        assertTrue(service.isPlaying());
        assertSame(AudioService.State.Playing, playlist.state);
        assertEquals("B", service.getCurrentTrack().title);
        assertEquals(60000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        events.clear();
        // Seeking broadcasts the new position in milliseconds.
        service.seekTo(20000);
        idle();
        assertEquals(Arrays.asList("POSITION:20000"), events);

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE:Paused"), events);
        assertTrue(service.isPaused());
        // Pausing ends the foreground while the player is kept.
        assertTrue(shadowOf(service).isForegroundStopped());

        MediaPlayer player = service.player;
        // Play for the current index resumes the same player: only STATE:Playing, and the position
        // is not before the seek point.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE:Playing"), events);
        assertSame(player, service.player);
        assertTrue(service.getCurrentPosition() >= 20000);

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE:Stopped"), events);
        assertTrue(service.isStopped());
        // Stop releases the player, so the position reads -1, and the service stops itself.
        assertNull(service.player);
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        // Sequential, repeat off: manual moves wrap, the last track ending stops.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // From index 1, Previous twice goes 1 to 0, then wraps to 2, so events show only the
        // second move to C.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(Arrays.asList("STATE:Preparing", "TRACK:2", "TEXT:C", "STATE:Playing"), events);
        // C ending with repeat off stops playback and leaves no current index (-1).
        complete();
        assertEquals(Arrays.asList("STATE:Stopped"), events);
        assertEquals(-1, playlist.getCurrentIndex());

        // Repeat one: an ended track plays again, Next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertSame(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        send(service.getPlayAction(), 1);
        // With ONE_TRACK the ended track B goes through the full prepare sequence again.
        complete();
        assertEquals(Arrays.asList("STATE:Preparing", "TRACK:1", "TEXT:B", "STATE:Playing"), events);
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        // Repeat all: the last track ending starts the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 ending under ALL_TRACKS wraps to index 0 and keeps playing.
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffle: each track once before the order repeats, Previous walks it back.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertSame(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        List<Integer> visited = new ArrayList<>();
        visited.add(playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        visited.add(playlist.getCurrentIndex());
        complete();
        visited.add(playlist.getCurrentIndex());
        // Three positions taken across one Next and one completion cover all three tracks once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(visited));
        send(service.getPreviousAction(), -1);
        assertEquals(visited.get(1).intValue(), playlist.getCurrentIndex());
        // From visited[1], one completion reaches visited[2] and, with ALL_TRACKS still on, the
        // next wraps to visited[0].
        complete();
        complete();
        assertEquals(visited.get(0).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void aPlayerErrorStopsAndIsBroadcast() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        events.clear();
        // Stopped is broadcast before the error, and the message names the track's title.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle();
        assertEquals(Arrays.asList("STATE:Stopped", "ERROR:Unable to play C"), events);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        String filename = "Audio361933_playlist.json";
        // A play for playlist "saved" with a pending load intent for its manager; its title C
        // decides the track.
        Intent play = new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio361933_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "C")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio361933_PlaylistManager.createLoadIntent(context, filename), PendingIntent.FLAG_IMMUTABLE));
        service.setPlaylist(playlist);
        Audio361933_PlaylistManager manager = Robolectric.buildService(Audio361933_PlaylistManager.class).create().get();

        // Nothing saved: the manager reports NOT_LOADED and the play is given up.
        send(service.getPlayAction(), -1);
        events.clear();
        // The service does not play; it starts the load intent, which the manager is then made to
        // handle by hand.
        service.onStartCommand(play, 0, 2);
        idle();
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        idle();
        // Nothing is saved under the file name yet, so the play is given up and the current
        // playlist stays.
        assertEquals(Arrays.asList("ERROR:No playlist to play"), events);
        assertSame(playlist, service.getPlaylist());

        Playlist saved = new Playlist(tracks());
        saved.id = "saved";
        // Saves a three-track playlist with id "saved" under the file name the load intent uses.
        new Playlist.PlaylistLoader(saved).save(context, filename);
        events.clear();
        service.onStartCommand(play, 0, 3);
        idle();
        // Nothing is broadcast until the manager has loaded the playlist.
        assertTrue(events.isEmpty());
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        idle();
        assertEquals("saved", service.getPlaylist().id);
        // The title wins over an index that no longer points at it.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
