/*
 * Drives the Audio361933 screen under Robolectric with a real AudioService and a real
 * Audio361933_PlaylistManager. The service's binder is registered for binding, and settle hands
 * each started-service intent to the matching component. A loopback server answers the podcast
 * feed, sized by episodes, and the stream status page; it counts requests for that page and
 * answers 404 when statusPage is null. The manager's resources point array URLs on ARRAY_HOST at
 * that server. Tests cover playback buttons and seeking, shuffle and repeat kept in shared
 * preferences, the menu's share, stop and go-to actions, refresh and the saved list, and the track
 * info dialog from a stream, an asset or a file, including after recreation.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Audio361933 screen's jobs, with AudioService and the playlist manager run on the intents
 * the screen sends, and the podcast feed, remote file and stream status page served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio361933Test {

    /**
     * The host the screen's string arrays use; withLoopbackUrls swaps it for base.
     */
    private static final String ARRAY_HOST = "http://localhost:8000";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Read on the server thread for each request, hence volatile; null makes /7.html answer 404.
     * The assertions show the first, fifth and sixth fields as listeners 3, unique 2 and bitrate
     * 128, and the last field as the song title.
     */
    private volatile String statusPage = "<html><body>3,1,7,100,2,128,Song A</body></html>";
    /**
     * Counts hits on the status page, so a test can check that a failed page is not asked for
     * again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile int episodes = 1;
    private AudioService audioService;
    private Audio361933_PlaylistManager manager;
    private ActivityController<Audio361933> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/podcast.xml", exchange -> {
            StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Cast</title>");
            for (int i = 1; i <= episodes; i++) {
                feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                        .append(base).append("/episode").append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            respond(exchange, 200, feed.append("</channel></rss>").toString());
        });
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            respond(exchange, statusPage != null ? 200 : 404, statusPage != null ? statusPage : "gone");
        });
        server.start();

        // AudioService and the playlist manager run for real; the test hands them what the screen
        // starts and binds.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // The current playlist is static, so it is cleared before each test and again in tearDown.
        Audio361933_PlaylistManager.setCurrentPlaylist(null);
        manager = ServiceController.of(new Audio361933_PlaylistManager() {
            @Override
            public Resources getResources() {
                return withLoopbackUrls(super.getResources());
            }
        }, null).create().get();
        // Each loopback source the player may prepare gets 125000 ms, which shows as the seek
        // bar's maximum and as 2:05.
        for (String path : new String[]{"/audio/afternoon.mp3", "/stream", "/episode1.mp3", "/episode2.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + path), new ShadowMediaPlayer.MediaInfo(125000, 0));
        }
    }

    @After
    public void tearDown() {
        // the screen's receivers live in the process-wide LocalBroadcastManager
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
        Audio361933_PlaylistManager.setCurrentPlaylist(null);
        // Removes the descriptor transform that some tests install, so asset names do not carry
        // over.
        DataSource.reset();
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The manager reads the screen's arrays with the localhost URLs pointed at the test server. */
    private Resources withLoopbackUrls(Resources resources) {
        // A new Resources over the same assets, metrics and configuration, with only
        // getStringArray changed.
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = super.getStringArray(id);
                for (int i = 0; i < array.length; i++) {
                    array[i] = array[i].replace(ARRAY_HOST, base);
                }
                return array;
            }
        };
    }

    /** Runs what is posted, and the services the screen started, until nothing is left. */
    private void settle() {
        // At most 50 rounds, and it returns once the looper is idle and no started service is
        // queued.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio361933_PlaylistManager.class.getName())) {
                // The manager's onHandleIntent runs directly on the test thread.
                manager.onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            }
        }
    }

    private Audio361933 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio361933.class, intent).setup();
        settle();
        // the list has room in the screen's own layout on Robolectric's display
        assertTrue(controller.get().findViewById(R.id.recycler).getHeight() > 0);
        return controller.get();
    }

    private RecyclerView list(Audio361933 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row as the screen's own layout shows it on Robolectric's display. */
    private View row(Audio361933 activity, int position) {
        RecyclerView recycler = list(activity);
        // The RecyclerView binds holders only for rows on screen, so it scrolls first; without
        // this a far row's holder can be null.
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Object holder, int id) {
        // The holder is either a dialog or any view, such as the decor view for text on the screen
        // itself.
        View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private Menu menu(Audio361933 activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void tap(Audio361933 activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    @Test
    public void opensItsListAndPlaysPausesSkipsAndSeeksThroughAudioService() {
        Audio361933 activity = open(null);
        RecyclerView recycler = list(activity);
        // Five rows: four from the arrays and the single feed episode at position 4.
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Afternoon", text(row(activity, 2), R.id.row_title));
        assertEquals("Episode 1", text(row(activity, 4), R.id.row_title));

        row(activity, 2).performClick();
        settle();
        assertTrue(audioService.isPlaying());
        // The track played is the array URL after it was rewritten to the loopback server.
        assertEquals(base + "/audio/afternoon.mp3", audioService.getCurrentTrack().uri);
        assertEquals("Afternoon", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("2:05", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The playing row is marked activated.
        assertTrue(row(activity, 2).isActivated());

        tap(activity, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(activity, R.id.play);
        assertTrue(audioService.isPlaying());

        // Next moves to row 3, the stream, and prev moves back to Afternoon.
        tap(activity, R.id.next);
        assertEquals("Placeholder Radio", text(activity.getWindow().getDecorView(), R.id.track_title));
        tap(activity, R.id.prev);
        assertEquals("Afternoon", text(activity.getWindow().getDecorView(), R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar's maximum equals the 125000 ms duration.
        assertEquals(125000, seekBar.getMax());
        // The listener is called as if the user dragged to 60000 ms, with fromUser true, which the
        // screen turns into a seek shown as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        settle();
        // The check is at least 60000, since the position is read after the seek.
        assertTrue(audioService.getCurrentPosition() >= 60000);
        assertEquals("1:00", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestartAndStopShareAndGoToCurrentTrackWork() {
        Audio361933 activity = open(null);
        // Repeat goes round on each tap: the first tap is single track, the second is all tracks.
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The menu then sets single-track repeat again, which is what the restart must show.
        assertTrue(menu(activity).performIdentifierAction(R.id.repeat_mode_single, 0));

        controller.pause().stop().destroy();
        activity = open(null);
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        // Turning shuffle off writes SEQUENTIAL under PLAYLIST_MODE in the AudioActivity
        // preferences file.
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.mivorio.dev601399.app666070.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // With no row played yet, go to current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        row(activity, 2).performClick();
        settle();
        menu.performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is Listening to, then the title, then the track's URL.
        assertEquals("Listening to Afternoon " + base + "/audio/afternoon.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.stop, 0);
        settle();
        // After stop, the service reports stopped and the play button is visible again.
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinnerAndALaterStartLoadsTheSavedList() {
        Audio361933 activity = open(null);
        assertEquals(5, list(activity).getAdapter().getItemCount());

        // The feed now has two items, so refresh grows the list from 5 to 6 while its spinner
        // shows.
        episodes = 2;
        menu(activity).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu(activity).findItem(R.id.refresh).getActionView());
        settle();
        assertNull(menu(activity).findItem(R.id.refresh).getActionView());
        assertEquals(6, list(activity).getAdapter().getItemCount());

        // the next start takes the list from the file it was saved to, not from the feed
        controller.pause().stop().destroy();
        settle();
        // With the feed now empty, six rows can only come from the list saved earlier.
        episodes = 0;
        activity = open(null);
        assertEquals(6, list(activity).getAdapter().getItemCount());
        assertEquals("Episode 2", text(row(activity, 5), R.id.row_title));
    }

    private Dialog trackInfo(Audio361933 activity, int position) throws InterruptedException {
        row(activity, position).performLongClick();
        // Item 0 of the long-press dialog asks for track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the fetch runs on a background thread and reports through the main looper
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog with title_text counts, which skips the progress dialog and
            // the long-press dialog.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info shown");
    }

    /** Closes the info dialog; Robolectric prepares a managed dialog only when it creates it. */
    private static void close(Audio361933 activity) {
        // Removing dialog 2 makes the next showDialog create and prepare it again with the new
        // track's info; without this it would show the old content.
        activity.removeDialog(2);
    }

    @Test
    public void trackInfoComesFromTheStreamServerTheAssetOrTheFileAndFallsBackToThePlaylist() throws Exception {
        Audio361933 activity = open(null);

        // Row 3 is the stream, so the info comes from the status page.
        Dialog info = trackInfo(activity, 3);
        assertEquals("Placeholder Radio\n\nSong A", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));
        close(activity);

        AssetFileDescriptor asset = app.getAssets().openFd("Audio361933/playlist_2/evening.mp3");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // asset@offset names the asset's descriptor, so the metadata added under it reaches the
        // retriever when the screen opens evening.mp3.
        DataSource assetSource = DataSource.toDataSource("asset@" + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Placeholders");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        info = trackInfo(activity, 1);
        assertEquals("Evening", text(info, R.id.title_text));
        assertEquals("The Placeholders", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        // No album tag was added, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        close(activity);

        // The file's tags are keyed by its loopback URL string.
        ShadowMediaMetadataRetriever.addMetadata(base + "/audio/afternoon.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback Sessions");
        info = trackInfo(activity, 2);
        assertEquals("Afternoon", text(info, R.id.title_text));
        assertEquals("Loopback Sessions", text(info, R.id.album_text));
        close(activity);

        // a status page that can't be had shows what the playlist knows, and isn't asked again
        statusPage = null;
        info = trackInfo(activity, 3);
        // The fallback shows only the playlist's name and description, with the status line
        // hidden.
        assertEquals("Placeholder Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream", text(info, R.id.description_text));
        close(activity);
        // Asking for row 3 again must not raise the request count.
        int requests = statusRequests.get();
        trackInfo(activity, 3);
        assertEquals(requests, statusRequests.get());
    }

    @Test
    public void theInfoDialogOutlivesRecreationAndTheAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        Audio361933 activity = open(null);
        trackInfo(activity, 3);
        controller.recreate();
        settle();
        // Android shows a managed dialog again after recreation, Robolectric does not: the
        // recreated screen's own dialog 2 is filled from the state it restored
        controller.get().showDialog(2);
        Dialog info = shadowOf(controller.get()).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Placeholder Radio\n\nSong A", text(info, R.id.title_text));
        // Destroyed so that its receivers are gone before the next open.
        controller.pause().stop().destroy();

        // AutoPlayTrack 4 names the fifth row, Episode 1, which plays once open has settled, and
        // the screen stays open.
        open(new Intent(app, Audio361933.class).putExtra("AutoPlayTrack", 4));
        assertTrue(audioService.isPlaying());
        assertEquals("Episode 1", audioService.getNowPlayingText());
        assertFalse(controller.get().isFinishing());
    }
}
