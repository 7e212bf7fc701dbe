package com.mivorio.dev601399.app666070;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HTTP(S) fetching: opening a connection, checking its content type and copying its body to
 * a file with progress reports.
 */
public final class HttpFetcher {

    /**
     * Told about a transfer: how many bytes to copy between progress reports, the total size (0
     * when unknown), and the bytes copied so far; onProgress returns true to abort the transfer.
     */
    public interface TransferListener {
        int chunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long bytesSoFar);
    }

    private HttpFetcher() {
    }

    /**
     * Opens a GET connection, following redirects, and throws unless the server answers 2xx.
     *
     * @param acceptHeader the Accept header, or null for none
     * @param headers      further request headers, or null
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * Whether the connection's content type (without parameters) is one of the given MIME types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the connection's body into the file. When the listener aborts, the partial file is
     * deleted and the method returns; when the copy fails, it is deleted and the error thrown.
     */
    public static void download(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        long total = connection.getContentLength();
        if (listener != null) {
            listener.setTotalBytes(Math.max(total, 0));
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        boolean aborted = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long copied = 0;
            long nextReport = listener != null ? listener.chunkSize() : Long.MAX_VALUE;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                if (listener != null && copied >= nextReport) {
                    nextReport = copied + listener.chunkSize();
                    if (listener.onProgress(copied)) {
                        aborted = true;
                        break;
                    }
                }
            }
            if (!aborted && listener != null) {
                aborted = listener.onProgress(copied);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if (aborted) {
            file.delete();
        }
    }
}
