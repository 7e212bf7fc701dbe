/*
 * Checks the track info dialog of the Audio192540 screen under Robolectric. Each test opens the
 * screen with an AudioItem extra, then waits while the screen's background fetch reports through
 * the main looper, and checks the dialog or toast that follows. A loopback HttpServer on a free
 * port answers /7.html with statusPage, or with 404 when statusPage is null, and live stream items
 * on base get their status from it. File tags come from ShadowMediaMetadataRetriever, keyed by the
 * item's URL.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Audio192540Test {

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads it while the test thread may set it to
     * null. The assertions pair the first and fifth fields with listeners 4 and 3 unique, and the
     * last field with the song title.
     */
    private volatile String statusPage = "<html><body>4,1,9,100,3,96,Night Song</body></html>";

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/7.html", exchange -> {
            // The page is read on each request, so a test that clears it before opening the screen
            // gets the 404 answer.
            byte[] body = (statusPage != null ? statusPage : "gone").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statusPage != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio192540 open(AudioItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio192540.class)
                .putExtra(Audio192540.EXTRA_AUDIO_ITEM, item);
        return Robolectric.buildActivity(Audio192540.class, intent).setup().get();
    }

    /** Runs the main looper until the fetch has reported, and returns the dialog then showing. */
    private static Dialog settle() throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, because the fetch runs off the main
        // thread and only its report is posted to the looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Any latest dialog that is not a showing ProgressDialog ends the wait, so this
            // returns null if no dialog was ever shown.
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the fetch did not report");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        open(new AudioItem("Night Radio", base + "/stream", "Music all night", AudioItem.Type.LIVE_STREAM));
        Dialog info = settle();
        assertTrue(info.isShowing());
        // The title joins the item's name and the page's song title with a newline, giving Night
        // Radio then Night Song.
        assertEquals("Night Radio\nNight Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is on air"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 4 (3 unique)"));
        assertEquals("Music all night", text(info, R.id.description_text));
        // A live stream has no file tags, so the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void fileShowsItsTagsAndAnItemWithNothingToFetchShowsItsOwnText() throws Exception {
        String file = base + "/audio/dawn.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Placeholders");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        open(new AudioItem("Dawn", file, null, AudioItem.Type.FILE));
        Dialog info = settle();
        assertEquals("Dawn\nFirst Light", text(info, R.id.title_text));
        assertEquals("The Placeholders", text(info, R.id.artist_text));
        assertEquals("Mornings", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The first info dialog is closed before the second screen opens, so only the podcast's
        // dialog is left showing.
        info.dismiss();

        // A podcast item has nothing fetched here, so its dialog shows only the item's own name
        // and description, with the album line hidden.
        open(new AudioItem("Weekly Cast", base + "/feed.xml", "A podcast", AudioItem.Type.PODCAST));
        info = settle();
        assertEquals("Weekly Cast", text(info, R.id.title_text));
        assertEquals("A podcast", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void failedFetchShowsTheMessageAndClosesTheProgressDialog() throws Exception {
        // With no page, the handler answers 404 with the body gone.
        statusPage = null;
        Audio192540 activity = open(new AudioItem("Night Radio", base + "/stream", null, AudioItem.Type.LIVE_STREAM));
        // Waits for the toast rather than a dialog, because a failed fetch shows no info dialog.
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Neither the progress dialog, 3, nor the info dialog, 2, may be left with the activity
        // after the failure.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
        // The error text must carry the server's 404 status.
        assertTrue(activity.lastErrorMessage.contains("404"));
    }
}
