/*
 * Checks that Playlist.PlaylistLoader saves a playlist to an app-private file and that a fresh
 * loader reads it back. It compares metadata, repeat and shuffle modes, current index, save
 * timestamp and each item's fields. It also checks that an AudioItem survives a Parcel round trip.
 * A second test shows that a truncated file makes load throw an IOException other than
 * FileNotFoundException, leaving the loader failed and not loading.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void playlistSurvivesASaveAndLoadThroughTheLoader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The asset item also carries artist, album and year, which are checked separately after
        // loading and after parcelling.
        AudioItem asset = new AudioItem("Intro", "intro.mp3", "Welcome", AudioItem.Type.ASSET);
        asset.artist = "Artist";
        asset.album = "Album";
        asset.year = "1999";
        // The three items cover asset, live stream and file types. They also include a null
        // description and a null title, so the comparison loop checks that nulls are kept.
        Playlist playlist = new Playlist(Arrays.asList(asset,
                new AudioItem("Radio", "http://localhost/live", null, AudioItem.Type.LIVE_STREAM),
                new AudioItem(null, "http://localhost/ep.mp3", "Episode", AudioItem.Type.FILE)));
        playlist.id = "id";
        playlist.title = "Title";
        playlist.description = "Description";
        playlist.author = "Author";
        playlist.artwork = "http://localhost/art.png";
        playlist.link = "http://localhost/";
        playlist.folder = "Audio/playlist";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A non-zero index, so a loader that fell back to the first item would fail the check.
        playlist.setCurrentIndex(2);

        // Taken just before saving so the stored timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "round_trip.json");
        // A separate loader, so nothing read back comes from the one that saved.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round_trip.json");
        Playlist loaded = loader.createPlaylist(context);

        // The timestamp falls between the two clock readings, so it is set when saving.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(Arrays.asList("id", "Title", "Description", "Author", "http://localhost/art.png",
                        "http://localhost/", "Audio/playlist"),
                Arrays.asList(loaded.id, loaded.title, loaded.description, loaded.author, loaded.artwork,
                        loaded.link, loaded.folder));
        assertSame(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertSame(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
            assertEquals(playlist.getItem(i).uri, loaded.getItem(i).uri);
            // Types are compared by identity because they are enum constants.
            assertSame(playlist.getItem(i).type, loaded.getItem(i).type);
            assertEquals(playlist.getItem(i).description, loaded.getItem(i).description);
        }
        assertEquals(Arrays.asList("Artist", "Album", "1999"),
                Arrays.asList(loaded.getItem(0).artist, loaded.getItem(0).album, loaded.getItem(0).year));

        // The screens keep an item in their saved state as a Parcelable.
        Parcel parcel = Parcel.obtain();
        asset.writeToParcel(parcel, 0);
        // Rewinding to the start is needed before reading; otherwise createFromParcel would begin
        // at the end of what was written.
        parcel.setDataPosition(0);
        AudioItem restored = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("Intro", "intro.mp3", "Welcome", "Artist", "Album", "1999"),
                Arrays.asList(restored.title, restored.uri, restored.description, restored.artist, restored.album, restored.year));
        assertTrue(restored.isAsset());
    }

    @Test
    public void aFileThatIsNotASavedPlaylistFailsToLoadButIsNotMissing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // An unfinished JSON object, so the file exists but cannot be parsed.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail("a broken file is not a missing one");
        } catch (IOException e) {
            assertTrue(loader.hasFailed());
            assertFalse(loader.isLoading());
        }
    }
}
