package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index, keyed by track URI. It holds at most size entries: adding one more
 * drops the entry used longest ago and deletes its cached file, telling the delete listener.
 * Every status set is passed to the status listener. Safe to use from several threads.
 */
public class AudioCacheMap {

    /**
     * Holds nothing: anything put into it is dropped again at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each cached file the map deleted, or failed to delete, when it dropped an entry.
     */
    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    volatile DeleteListener deleteListener;
    volatile CacheServiceApi.StatusListener statusListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.filePath.length() > 0) {
                    boolean deleted = new File(item.filePath).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The entry for the key, created with its local path when there is none.
     */
    private CacheItem entry(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = new File(getCacheDir(), getFileName(key)).getAbsolutePath();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsKey(String key) {
        return this.items.containsKey(key);
    }

    /**
     * A copy of the key's entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        CacheServiceApi.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setHasFile(String key, boolean hasFile) {
        entry(key).downloaded = hasFile;
    }

    public synchronized void setVolume(String key, int volume) {
        entry(key).volume = volume;
    }

    public void setVolumeAndStatus(String key, int volume, CacheItem.Status status) {
        setVolume(key, volume);
        setStatus(key, status);
    }

    /**
     * The URL the key's file is fetched from; the key itself until another is set.
     */
    public synchronized String getFromUrl(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.fromUrl.length() > 0 ? item.fromUrl : key;
    }

    public synchronized void setFromUrl(String key, String url) {
        entry(key).fromUrl = url;
    }

    /**
     * Full path of the key's file in the cache directory, whether or not it is there.
     */
    public synchronized String getLocalPath(String key) {
        CacheItem item = this.items.get(key);
        if (item != null && item.filePath.length() > 0) {
            return item.filePath;
        }
        return new File(getCacheDir(), getFileName(key)).getAbsolutePath();
    }

    synchronized void setLocalPath(String key, String path) {
        entry(key).filePath = path;
    }

    /**
     * Name of the key's file in the cache directory. A new name is the URI's last path segment
     * behind the URI's hash, so two tracks with the same file name get two files; a path that
     * already lies in the cache directory keeps its name, so getLocalPath returns it unchanged.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = this.items.get(key);
        if (item != null && item.filePath.length() > 0) {
            return new File(item.filePath).getName();
        }
        File file = new File(key);
        if (getCacheDir().equals(file.getParent())) {
            return file.getName();
        }
        String segment = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + "_" + (segment != null ? segment : "");
    }

    /**
     * The "audio" folder in the app's external cache directory, or in its internal one while
     * there is no external storage.
     */
    public String getCacheDir() {
        Context context = MivorioApplication.getAppContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, "audio").getAbsolutePath();
    }

    /**
     * Copies the other map's entries into this one; where both hold a key, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            this.items.putAll(entries);
        }
    }

    /**
     * Writes the entries, the one used longest ago first. The stream is flushed, not closed.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fromUrl);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.volume);
        }
        out.flush();
    }

    /**
     * Adds the entries that write wrote.
     */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fromUrl = in.readUTF();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.volume = in.readInt();
            this.items.put(key, item);
        }
    }
}
