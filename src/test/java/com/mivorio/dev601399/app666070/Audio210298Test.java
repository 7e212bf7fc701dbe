package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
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
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The Audio210298 screen's jobs, with AudioService and its playlist manager run on the intents the
 * screen sends, and the podcast feed and the stream's status page served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio210298Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Volatile because the feed handler reads it on the server thread; a test raises it before
     * refresh to get one more row.
     */
    private volatile int episodes = 1;
    private AudioService audioService;
    private Audio210298_PlaylistManager manager;
    /**
     * Kept so that tests can recreate or destroy the screen that open built.
     */
    private ActivityController<Audio210298> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Show</title>");
            for (int i = 1; i <= episodes; i++) {
                feed.append("<item><title>Part ").append(i).append("</title><enclosure url=\"")
                        .append(base).append("/part").append(i).append(".mp3\"/></item>");
            }
            respond(exchange, feed.append("</channel></rss>").toString());
        });
        server.createContext("/7.html", exchange -> respond(exchange, "<html><body>4,1,9,50,3,64,Tune B</body></html>"));
        server.start();

        audioService = Robolectric.buildService(AudioService.class).create().get();
        // When the screen binds AudioService, it gets this instance's binder, so the test and the
        // screen see the same player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // The playlist is static and outlives a test, so it is cleared before the manager is built
        // and again in tearDown.
        Audio210298_PlaylistManager.setPlaylist(null);
        // The manager reads the screen's arrays with their localhost URLs pointed at the server.
        manager = ServiceController.of(new Audio210298_PlaylistManager() {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] array = super.getStringArray(id);
                        for (int i = 0; i < array.length; i++) {
                            array[i] = array[i].replace("http://localhost:8000", base);
                        }
                        return array;
                    }
                };
            }
        }, null).create().get();
        for (String path : new String[]{"/audio/noon.mp3", "/part1.mp3"}) {
            // ShadowMediaPlayer needs media info for each source it prepares; 125000 ms is a 2:05
            // track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + path), new ShadowMediaPlayer.MediaInfo(125000, 0));
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
        Audio210298_PlaylistManager.setPlaylist(null);
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs what is posted, and the services the screen started, until nothing is left. */
    private void settle() {
        // At most 50 rounds, so a screen that keeps starting services cannot hang the test.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Returns once the looper is idle and no started service is queued.
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio210298_PlaylistManager.class.getName())) {
                // The manager's onHandleIntent runs directly on the test thread rather than on a
                // worker.
                manager.onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 are passed, and the service's return value is not used.
                audioService.onStartCommand(intent, 0, 1);
            }
        }
    }

    private Audio210298 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio210298.class, intent).setup();
        settle();
        // the list has room in the screen's own layout on Robolectric's display
        assertTrue(controller.get().findViewById(R.id.recycler).getHeight() > 0);
        return controller.get();
    }

    /** The row as the screen's own layout shows it on Robolectric's display. */
    private View row(Audio210298 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The RecyclerView binds holders only for rows on screen, so it scrolls first; without
        // this a far row's holder can be null.
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Object holder, int id) {
        // The holder is either a dialog or the screen itself.
        View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((Audio210298) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private Menu menu(Audio210298 activity) {
        // Idles first so that posted menu updates have run before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void tap(Audio210298 activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Long-presses the row, picks Track info and waits for the fetch to report. */
    private void askTrackInfo(Audio210298 activity, int position) throws InterruptedException {
        row(activity, position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Waits up to 200 times 10 ms while the latest dialog is still the progress dialog.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensWithItsExpandedListAndATapPlaysTheAssetWithTitleAndTimes() throws IOException {
        Audio210298 activity = open(null);
        // Five rows: the entries from the screen's arrays plus the single feed episode, expanded
        // in, which is Part 1 at position 4.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Part 1", ((TextView) row(activity, 4).findViewById(R.id.row_title)).getText().toString());

        // the asset is opened from the list's folder, which the expanded list keeps
        AssetFileDescriptor asset = app.getAssets().openFd("Audio210298/playlist_0/sunrise.mp3");
        // The transform names an asset's descriptor by its offset, so the info added for
        // asset@offset is what the player finds when it opens sunrise.mp3.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        row(activity, 0).performClick();
        settle();
        assertTrue(audioService.isPlaying());
        assertEquals("Sunrise", text(activity, R.id.track_title));
        // 65000 ms is shown as 1:05.
        assertEquals("1:05", text(activity, R.id.time_total));
        assertEquals("0:00", text(activity, R.id.time_current));
        tap(activity, R.id.pause);
        assertTrue(audioService.isPaused());
        // After pause, the play button is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferencesForTheNextStart() {
        Audio210298 activity = open(null);
        tap(activity, R.id.indicator_repeat);
        // The first tap on the repeat indicator chooses single-track repeat.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The screen is destroyed and settled, so the next open starts fresh and has to read the
        // modes back from preferences.
        controller.pause().stop().destroy();
        settle();

        Menu menu = menu(open(null));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The restored repeat mode also reaches the service, not only the menu.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgainWhileTheSpinnerShows() {
        Audio210298 activity = open(null);
        episodes = 2;
        // Refresh shows a spinner as the item's action view until settle has run the manager's
        // reply; with episodes at 2 the feed is one item longer, so 5 rows become 6.
        menu(activity).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu(activity).findItem(R.id.refresh).getActionView());
        settle();
        assertNull(menu(activity).findItem(R.id.refresh).getActionView());
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusAndSurvivesRecreation() throws Exception {
        Audio210298 activity = open(null);
        askTrackInfo(activity, 3);
        Dialog info = ShadowDialog.getLatestDialog();
        // Row 3 is the stream: the title joins its name, an empty line and the page's song, Tune
        // B.
        assertEquals("Placeholder FM\n\nTune B", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 4 (3 unique)"));

        controller.recreate();
        settle();
        // Android shows a managed dialog again after recreation, Robolectric does not: the
        // recreated screen's own dialog 2 is filled from the state it restored
        controller.get().showDialog(2);
        info = shadowOf(controller.get()).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Placeholder FM\n\nTune B", text(info, R.id.title_text));
        // The recreated screen gets its list back with the same five rows.
        assertEquals(5, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void anAssetsInfoRequestRestoredBeforeTheListIsBackIsAnswered() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio210298/playlist_0/sunrise.mp3");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Placeholders");
        Bundle state = new Bundle();
        // Saved state holds a pending info request for an asset, and no list has been sent yet.
        state.putParcelable("GettingTrackInfo", new AudioItem("Sunrise", "sunrise.mp3", "", AudioItem.Type.ASSET));
        // setup(state) passes the bundle to the screen as its saved instance state.
        controller = Robolectric.buildActivity(Audio210298.class).setup(state);
        // Android prepares the restored progress dialog at once, before the manager sends the list
        controller.get().showDialog(3);
        Dialog info = null;
        // Polls for dialog 2 for up to 200 times 10 ms; if it never appears, info stays null and
        // reading its text fails.
        for (int i = 0; i < 200 && info == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            info = shadowOf(controller.get()).getDialogById(2);
        }
        assertEquals("The Placeholders", text(info, R.id.artist_text));
    }

    @Test
    public void aFileWhoseTagsCanNotBeReadShowsTheMessage() throws Exception {
        Audio210298 activity = open(null);
        // Reading tags from the file's URL throws, which the screen must turn into the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/audio/noon.mp3"),
                new IllegalArgumentException("unreadable"));
        askTrackInfo(activity, 2);
        assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheListIsThere() {
        // AutoPlayTrack 4 names the fifth row, Part 1, which plays once open has settled the list.
        open(new Intent(app, Audio210298.class).putExtra("AutoPlayTrack", 4));
        assertTrue(audioService.isPlaying());
        assertEquals("Part 1", audioService.getNowPlayingText());
    }
}
