package com.mivorio.dev601399.app666070;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Fetches a live stream's server status from the SHOUTCAST status page (7.html) on the stream's
 * host and port.
 */
public class ShoutcastTask extends MetadataTask<String, ShoutcastInfo> {

    /**
     * Told the server's status, or null when it could not be had.
     */
    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * Told why a fetch failed (onError, code -1: the page could not be fetched, with the error
     * message; -3: the page is not a status page, with its body), then the result (onResult, null
     * after an error).
     */
    public interface StatusCallback {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private final StatusCallback callback;
    private String errorMessage;
    private int errorCode;

    public ShoutcastTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public ShoutcastTask(StatusCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String page;
        try {
            URL stream = new URL(uris[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // the server answers with the stream itself unless the client looks like a browser
            HttpURLConnection connection = HttpFetcher.openConnection(statusPage.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            try {
                page = readBody(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            errorCode = -1;
            return null;
        }
        ShoutcastInfo info = parseStatusPage(page);
        if (info == null) {
            errorMessage = page;
            errorCode = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (listener != null) {
            listener.onShoutcastInfo(info);
        }
        if (callback != null) {
            if (info == null) {
                callback.onError(errorMessage, errorCode);
            }
            callback.onResult(info);
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        }
    }

    /**
     * The page's text is "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title"; null when it is not.
     */
    private static ShoutcastInfo parseStatusPage(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
