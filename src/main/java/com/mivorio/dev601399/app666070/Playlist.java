package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, the repeat and shuffle modes that decide which
 * track comes next, and the player state shown for it. Built from a screen's string arrays by
 * {@link PlaylistExpander}, saved and loaded as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    /** How a playlist moves on when a track ends: on to the next one by itself. */
    public enum PlayMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves to the next track: the user asked, or the current track ended. */
    public enum Trigger { MANUAL, COMPLETED }

    /** Shared by all shuffles; created by {@link #validate()}. */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String link;
    /** The asset folder that ASSET tracks' uris are relative to; null or empty for none. */
    public String folder;
    public PlayMode playMode = PlayMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player state of this playlist's current track, as the screens' rows show it. */
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** The play order while shuffling: item indexes, made on first use and by {@link #shuffle()}. */
    private int[] shuffleOrder;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Makes sure the shared random source for shuffling exists. Returns true once it does.
     */
    public static boolean validate() {
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
            return true;
        }
    }

    /**
     * Whether the arrays name a podcast feed (with a uri), so the playlist has to be expanded by a
     * playlist manager instead of built directly.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Whether the other playlist is the same list: the same id, or the same object when this one
     * has no id.
     */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        return id != null ? id.equals(other.id) : other == this;
    }

    /**
     * Whether the other playlist is this very object.
     */
    public boolean sameAs(Playlist other) {
        return other == this;
    }

    /**
     * Whether the other playlist plays in the same shuffle order object, so that shuffling one
     * has shuffled both.
     */
    public boolean sharesOrderWith(Playlist other) {
        return other != null && (other == this || (shuffleOrder != null && shuffleOrder == other.shuffleOrder));
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the track at index current; an index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Whether index is the current track.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.same(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order, with the current track (if any) first so that the rest follow
     * it. The list's own order, which the screens show, is unchanged.
     */
    public void shuffle() {
        validate();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        int[] newOrder = new int[order.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = order.get(i);
        }
        shuffleOrder = newOrder;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK.
     * After the last track the list starts over under ALL_TRACKS or when the user asked; a track
     * that ended last under any other mode leaves no current track (-1).
     */
    public void next(Trigger trigger) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (trigger == Trigger.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS || trigger == Trigger.MANUAL) {
            currentIndex = order[0];
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Moves to the previous track in play order; before the first comes the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        currentIndex = position > 0 ? order[position - 1] : order[order.length - 1];
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    //region JSON
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("link", link);
        json.put("folder", folder);
        json.put("playMode", playMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("uri", item.uri);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<>();
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                    track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.link = json.optString("link", null);
        playlist.folder = json.optString("folder", null);
        playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }
    //endregion

    /**
     * Builds a playlist from a screen's four string arrays (files, titles, descriptions, track
     * types, matched by index). {@link #build()} takes the arrays as they are; {@link #expand()}
     * also fetches each podcast feed and puts its episodes in the feed's place. Expansion runs on a
     * playlist manager's worker thread and can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        private enum Stage { NEW, STARTING, RUNNING, DONE }

        private static final String FEED_ACCEPT = "application/rss+xml, application/xml, text/xml, */*";

        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String link;
        public String folder;
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private String[] files, titles, descriptions, types;
        private volatile Stage stage = Stage.NEW;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * An expander for a screen's playlist; its id is the screen's class name.
         */
        public PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks named by the four string-array resources. Podcast feeds are left out:
         * only {@link #expand()} turns them into tracks.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
                if (type != AudioItem.Type.PODCAST) {
                    items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Sets the arrays that {@link #expand()} builds from.
         */
        public PlaylistExpander setLocalResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            stage = Stage.STARTING;
            return this;
        }

        /**
         * Builds the playlist from the arrays given to {@link #setLocalResources}, replacing each
         * podcast feed by its episodes. Returns null when cancelled or when a feed can't be fetched
         * or read, so that a partial list is never taken for the whole one.
         */
        public Playlist expand() {
            stage = Stage.RUNNING;
            try {
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
                    if (type == AudioItem.Type.PODCAST) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                stage = Stage.DONE;
            }
            return cancelled ? null : build();
        }

        /**
         * Fetches an RSS feed and adds an audio track for each episode with an enclosure. The
         * channel's text fills the playlist's own fields that are still empty.
         */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection feedConnection = HttpFetcher.openConnection(url, FEED_ACCEPT, null, 30000, 60000);
            connection = feedConnection;
            try (InputStream in = feedConnection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Prefixed names such as itunes:author are matched as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                AudioItem episode = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.FILE);
                        } else if ("image".equals(name)) {
                            inImage = true;
                        } else if ("enclosure".equals(name) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(name) && episode == null && artwork == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        } else if (episode != null) {
                            if ("title".equals(name)) {
                                episode.title = parser.nextText().trim();
                            } else if ("description".equals(name)) {
                                episode.description = parser.nextText().trim();
                            } else if ("itunes:author".equals(name)) {
                                episode.artist = parser.nextText().trim();
                            }
                        } else if (inImage) {
                            if ("url".equals(name) && artwork == null) {
                                artwork = parser.nextText().trim();
                            }
                        } else if ("title".equals(name) && title == null) {
                            title = parser.nextText().trim();
                        } else if ("description".equals(name) && description == null) {
                            description = parser.nextText().trim();
                        } else if ("link".equals(name) && link == null) {
                            link = parser.nextText().trim();
                        } else if ("itunes:author".equals(name) && author == null) {
                            author = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name) && episode != null) {
                            if (episode.uri != null && episode.uri.length() > 0) {
                                episode.album = title;
                                items.add(episode);
                            }
                            episode = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                    }
                }
            } finally {
                connection = null;
                feedConnection.disconnect();
            }
        }

        /**
         * Makes the playlist from the tracks added so far and this expander's fields.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.folder = folder;
            playlist.playMode = playMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isStarting() {
            return stage == Stage.STARTING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops the expansion: the feed being fetched is disconnected and expand returns null.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory, together
     * with the time it was saved. A load can be cancelled from another thread through
     * {@link #state}.
     */
    public static class PlaylistLoader {

        public enum StorageState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile StorageState state = StorageState.IDLE;
        /** When the loaded or saved file was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject playlistJson;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        /**
         * Reads the file and its save time. Throws FileNotFoundException when there is no such
         * file and IOException when it can't be read or isn't a saved playlist. Returns early,
         * leaving the state CANCELLED, when cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = StorageState.LOADING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, read);
                }
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            try {
                JSONObject root = new JSONObject(text.toString());
                timestamp = root.getLong("timestamp");
                playlistJson = root.getJSONObject("playlist");
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            if (!isCancelled()) {
                state = StorageState.LOADED;
            }
        }

        /**
         * Makes the playlist read by {@link #load}.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                playlist = fromJson(playlistJson);
                return playlist;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = StorageState.SAVING;
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                JSONObject root = new JSONObject();
                root.put("timestamp", now);
                root.put("playlist", playlist.toJson());
                data = root.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Unable to write the playlist", e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            timestamp = now;
            state = StorageState.SAVED;
        }
    }
}
