/*
 * Runs the playlist manager of each of three audio screens, one parameter at a time, calling its
 * onHandleIntent directly for LOAD, SAVE, EXPAND and CANCEL. A loopback HTTP server serves a small
 * RSS feed, and an overridden getResources() supplies the track arrays named in EXPAND from a
 * static map. A local broadcast receiver records what each intent sends. handle() clears that
 * record, runs the intent, drains the main looper and reduces each broadcast to its action suffix
 * plus any STATUS extra. Each manager keeps its playlist in static state, so setUp and tearDown
 * reset it to keep runs independent.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The three playlist managers' jobs, run through their intents: LOAD, EXPAND (with a podcast feed
 * served on loopback), SAVE and CANCEL, with the status kept in preferences and the broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Common prefix for action names, extra keys and the preference file names.
     */
    private static final String P = "com.mivorio.dev601399.app666070.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILENAME = "test_playlist.json";
    /**
     * Keys into the arrays map, passed as resource ids in EXPAND. withArrays answers them before
     * any ordinary lookup, so they only need to differ from each other.
     */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;

    /** The string arrays the managers read through getResources(), by the ids given in EXPAND. */
    static final Map<Integer, String[]> arrays = new HashMap<>();

    /**
     * Builds a Resources sharing base's assets, metrics and configuration whose getStringArray
     * returns the map entry when the id is a key, otherwise the ordinary lookup. The map is read
     * at call time, so values set in setUp or by a test before handle() are what the manager sees.
     */
    static Resources withArrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
            }
        };
    }

    /** One manager: how to make it, its names, its static playlist and its worker entry point. */
    static final class Manager {
        final String screen;
        final Supplier<IntentService> factory;
        /**
         * Both are static members of the manager class, so the playlist outlives any one service
         * instance. Audio361933 names them setCurrentPlaylist and getCurrentPlaylist.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * Calling onHandleIntent directly runs the work synchronously on the test thread instead
         * of on the IntentService worker thread.
         */
        final BiConsumer<IntentService, Intent> handle;

        Manager(String screen, Supplier<IntentService> factory, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, BiConsumer<IntentService, Intent> handle) {
            this.screen = screen;
            this.factory = factory;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.handle = handle;
        }

        /**
         * The runner's name pattern {0} uses this, so each run is labelled with its screen.
         */
        @Override
        public String toString() {
            return screen;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each factory makes an anonymous subclass whose getResources goes through withArrays. The
        // cast in each handle lambda reaches that class's onHandleIntent.
        return Arrays.asList(
                new Object[]{new Manager("Audio192540", () -> new Audio192540_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return withArrays(super.getResources());
                    }
                }, Audio192540_PlaylistManager::setPlaylist, Audio192540_PlaylistManager::getPlaylist,
                        (s, i) -> ((Audio192540_PlaylistManager) s).onHandleIntent(i))},
                new Object[]{new Manager("Audio210298", () -> new Audio210298_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return withArrays(super.getResources());
                    }
                }, Audio210298_PlaylistManager::setPlaylist, Audio210298_PlaylistManager::getPlaylist,
                        (s, i) -> ((Audio210298_PlaylistManager) s).onHandleIntent(i))},
                new Object[]{new Manager("Audio361933", () -> new Audio361933_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return withArrays(super.getResources());
                    }
                }, Audio361933_PlaylistManager::setCurrentPlaylist, Audio361933_PlaylistManager::getCurrentPlaylist,
                        (s, i) -> ((Audio361933_PlaylistManager) s).onHandleIntent(i))});
    }

    private final Manager manager;
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private IntentService service;
    private Context context;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. base is then built from the port actually
        // bound, so feed, artwork and episode URLs point back at this server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The channel carries a title, author and image, two items with audio enclosures and one
        // item with none. The expand test expects only the two enclosures to become tracks.
        final String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Loopback Cast</title><link>" + base + "/</link><description>A feed</description>"
                + "<itunes:author>Host</itunes:author><image><url>" + base + "/art.png</url><title>x</title></image>"
                + "<item><title>Episode One</title><description>First</description>"
                + "<enclosure url=\"" + base + "/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Episode Two</title><enclosure url=\"" + base + "/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>No audio</title></item>"
                + "</channel></rss>";
        // Only /feed.xml has a handler, so any other path, as used by the missing-feed test, gets
        // the server's not-found response.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Filled after base is known because two entries embed the server's URL.
        setArrays(base + "/feed.xml");

        context = RuntimeEnvironment.getApplication();
        // Clears any static playlist left over before the service is created.
        manager.setPlaylist.accept(null);
        // create() runs the service's onCreate, so it is attached to the application before
        // onHandleIntent uses preferences and broadcasts.
        service = ServiceController.of(manager.factory.get(), null).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // Filters with extra categories still match intents that carry fewer. Adding the default
        // category lets broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Resets the static playlist so the next test or parameter does not inherit it.
        manager.setPlaylist.accept(null);
    }

    /**
     * For Audio210298 this gives com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.,
     * followed by action. or broadcast. names.
     */
    private String prefix() {
        return P + manager.screen + ".PlaylistManager.";
    }

    private void setArrays(String feedUrl) {
        // Index i across the four arrays describes one track: a bundled asset, a live stream URL
        // on the server, and a feed to expand. The type strings differ in case; the expand test
        // passes only if each is read as its type anyway.
        arrays.put(FILES, new String[]{"intro.mp3", base + "/live", feedUrl});
        arrays.put(TITLES, new String[]{"Intro", "Live radio", "The feed"});
        arrays.put(DESCRIPTIONS, new String[]{"Welcome", "On air", "Episodes"});
        arrays.put(TYPES, new String[]{"asset", "Live_Stream", "PODCAST"});
    }

    private Intent intent(String action) {
        // Every action carries the same file name, so SAVE and LOAD in one test use the same file.
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", FILENAME);
    }

    /**
     * SAVE_AFTER_EXPANDING is why a successful expansion sends PLAYLIST_EXPANDED followed by
     * PLAYLIST_SAVED.
     */
    private Intent expandIntent() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one intent on the manager and returns the names of the broadcasts it sent. */
    private List<String> handle(Intent intent) {
        // Cleared first so the result reflects only this intent.
        broadcasts.clear();
        manager.handle.accept(service, intent);
        // LocalBroadcastManager delivers through the main looper, so pending broadcasts reach the
        // receiver only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix and "broadcast.", then appends any status. For example, an ERROR
            // broadcast with STATUS CANCELLED_LOADING becomes ERROR:CANCELLED_LOADING.
            names.add(broadcast.getAction().substring(prefix().length() + "broadcast.".length())
                    + (status != null ? ":" + status : ""));
        }
        return names;
    }

    private String storedStatus() {
        // The preference file name is the prefix without its trailing dot.
        return context.getSharedPreferences(P + manager.screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private Playlist template() {
        // An unexpanded playlist with only an id and a folder set. The tests check both survive
        // save, load and expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-id", null);
        expander.folder = "Audio/playlist";
        return expander.build();
    }

    @Test
    public void loadReportsNotFoundThenFreshThenStale() throws Exception {
        // With no file yet, LOAD reports NOT_FOUND as both broadcast status and stored status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(intent("LOAD")));
        assertEquals("NOT_FOUND", storedStatus());

        Playlist saved = template();
        manager.setPlaylist.accept(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE")));
        assertEquals("SAVED", storedStatus());
        // Clearing the static list makes the next LOAD read the saved file.
        manager.setPlaylist.accept(null);

        // No MAX_AGE extra: one day.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD")));
        assertEquals("FRESH", storedStatus());
        assertEquals("list-id", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audio/playlist", manager.getPlaylist.get().folder);

        File file = context.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating by two days (2 × 86,400,000 ms) puts the file past the one-day default, so
        // the next LOAD reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), handle(intent("LOAD")));
        assertEquals("STALE", storedStatus());
        // A max age of 0 takes a file of any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
    }

    @Test
    public void expandFetchesTheFeedAndSavesTheExpandedList() throws Exception {
        Playlist template = template();
        manager.setPlaylist.accept(template);
        // A player holding the same template lets the test check that expansion hands the new list
        // to it.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(template);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        assertEquals("SAVED", storedStatus());

        Playlist expanded = manager.getPlaylist.get();
        // Expansion builds a new Playlist object instead of changing the template.
        assertTrue(expanded != template);
        // the stopped player takes the expanded list in place of the one it held
        assertSame(expanded, player.get().getPlaylist());
        player.destroy();
        assertEquals("list-id", expanded.id);
        assertEquals("Loopback Cast", expanded.title);
        assertEquals("Audio/playlist", expanded.folder);
        assertEquals("Host", expanded.author);
        assertEquals(base + "/art.png", expanded.artwork);
        // The four tracks are the asset, the live stream and the two feed items with enclosures.
        // The feed entry itself is replaced, and the item without audio is dropped.
        assertEquals(4, expanded.size());
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
        assertEquals("Intro", expanded.getItem(0).title);
        assertTrue(expanded.getItem(1).type.isLiveStream());
        assertEquals("Episode One", expanded.getItem(2).title);
        assertEquals("First", expanded.getItem(2).description);
        assertEquals(base + "/ep1.mp3", expanded.getItem(2).uri);
        assertTrue(expanded.getItem(2).isDownloadable());
        assertEquals(base + "/ep2.mp3", expanded.getItem(3).uri);

        // Clearing the static list makes this LOAD read the file written by SAVE_AFTER_EXPANDING,
        // showing the four expanded items were saved.
        manager.setPlaylist.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD")));
        assertEquals(4, manager.getPlaylist.get().size());
    }

    @Test
    public void expandWithAFeedThatCannotBeFetchedIsAnErrorAndKeepsTheList() {
        // Points the feed entry at a path the server has no handler for.
        setArrays(base + "/missing.xml");
        Playlist template = template();
        manager.setPlaylist.accept(template);

        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), handle(expandIntent()));
        assertEquals("ERROR_EXPANDING", storedStatus());
        // A failed expansion leaves the same list object in place and writes no file, even with
        // SAVE_AFTER_EXPANDING set.
        assertSame(template, manager.getPlaylist.get());
        assertTrue(!context.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void cancelEndsTheNextLoadAndExpansionWithOneCancelledError() {
        manager.setPlaylist.accept(template());
        // Saving first means a LOAD would otherwise succeed, so any error that follows comes from
        // the cancel.
        handle(intent("SAVE"));
        // CANCEL goes through onStartCommand rather than the direct handler call. The next LOAD
        // and EXPAND each report their own cancelled status.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);

        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), handle(intent("LOAD")));
        assertEquals("CANCELLED_LOADING", storedStatus());

        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), handle(expandIntent()));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
        // The cancelled-expansion error carries no FILENAME extra.
        assertNull(broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
    }
}
