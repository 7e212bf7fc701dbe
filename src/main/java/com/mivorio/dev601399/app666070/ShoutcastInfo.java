package com.mivorio.dev601399.app666070;

/**
 * A SHOUTCAST server's status for one stream, as its status page (7.html) reports it.
 */
public class ShoutcastInfo extends TrackResult {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * 0 when the server has no source for the stream.
     */
    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners,
                         int maxListeners, int bitrate, String songTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "no server data" value; callers compare with it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing, or "" when the server names none.
     */
    public String getDescription() {
        return songTitle;
    }
}
