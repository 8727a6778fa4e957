/*
 * Holds per-uri download state for cached audio (progress, state, local path and a downloaded
 * flag), kept in insertion order by a LinkedHashMap. Writers create an entry on first use through
 * obtain(), while readers return defaults for unknown uris without adding one. Status changes are
 * pushed to a single CacheListener, and file locations are derived from the uri by generatePath().
 * The map goes to disk as JSON through toJson/fromJson and between components as a Parcel; both
 * carry the same five fields per entry.
 */
package com.callevio.rja3nabdinefhg;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache map: uri -> CacheItem. The map is used from the main thread and from background tasks, so
 * every access is synchronized; the listener is called outside the lock.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private static final String CACHE_SUBDIRECTORY = "/Android/data/com.callevio.rja3nabdinefhg/cache/audio";
    private static final String TEMP_SUFFIX = ".tmp";

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself; every caller holds the map's lock when it calls this. A missing uri
     * gets a fresh CacheItem.empty() that is stored before it is returned, so later writes reach
     * the same object.
     */
    private CacheItem obtain(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = CacheItem.empty();
            items.put(filename, item);
        }
        return item;
    }

    private void notifyListener(String filename, CacheItem.CacheItemState state) {
        // The field is read once into a local, so a concurrent setListener(null) cannot slip
        // between the null check and the call.
        CacheListener l = listener;
        if (l != null) l.onStatusChanged(filename, state);
    }

    @Override
    public synchronized CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        // An unknown uri gets a new empty item that is not stored, so changes made to it do not
        // reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + CACHE_SUBDIRECTORY;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String filename, int progress) {
        obtain(filename).progress = progress;
    }

    @Override
    public void setItemStatus(String filename, int progress, CacheItem.CacheItemState status) {
        // The item is updated under the lock and the listener is told afterwards, so a listener
        // that calls back into the map from another thread cannot deadlock against this one.
        synchronized (this) {
            CacheItem item = obtain(filename);
            item.progress = progress;
            item.state = status;
        }
        notifyListener(filename, status);
    }

    @Override
    public void setStatus(String filename, CacheItem.CacheItemState status) {
        synchronized (this) {
            obtain(filename).state = status;
        }
        notifyListener(filename, status);
    }

    @Override
    public synchronized void setPath(String filename, String path) {
        // A null path is stored as an empty string, matching what getPath returns for a missing
        // entry.
        obtain(filename).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String filename, boolean downloaded) {
        obtain(filename).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public synchronized boolean isCached(String filename) {
        CacheItem item = items.get(filename);
        // True only for an entry that exists and has downloaded set; a known uri that is still
        // downloading returns false.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheItemState getStatus(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    @Override
    public synchronized String getPath(String filename) {
        CacheItem item = items.get(filename);
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getTempPath(String filename) {
        // The temporary file sits beside the final one with .tmp appended, e.g. <md5>.wav.tmp.
        return generatePath(filename) + TEMP_SUFFIX;
    }

    /**
     * The path depends only on the uri: cache directory + "/" + MD5 hex of the uri + the uri's
     * extension (e.g. ".wav"), so any instance finds the same file.
     */
    @Override
    public String generatePath(String filename) {
        return getCacheDirectory() + "/" + md5Hex(filename) + extensionOf(filename);
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            // b & 0xff widens the signed byte to 0..255, so a byte of -1 prints as ff rather than
            // a negative number; the 16 digest bytes give 32 hex characters.
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Extension of the uri's last path segment with its dot, or "" if it has none. */
    private static String extensionOf(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null) return "";
        int dot = segment.lastIndexOf('.');
        // A segment without a dot, or ending in one such as "song.", has no extension.
        if (dot < 0 || dot == segment.length() - 1) return "";
        String ext = segment.substring(dot);
        // Only letters and digits may follow the dot, and the result is lowercased: "Track.MP3"
        // gives ".mp3", "a.tar.gz" gives ".gz", and "x.m-p3" gives "".
        return ext.matches("\\.[A-Za-z0-9]+") ? ext.toLowerCase() : "";
    }

    //==========================================================================================================
    // Plain file format (used by AudioCacheSaver and AudioCacheLoader)
    //==========================================================================================================

    synchronized String toJson() throws JSONException {
        // Writes an object whose items array holds one object per entry with uri, state, progress,
        // path and downloaded, in insertion order; states are stored by enum name, so renaming a
        // CacheItemState constant makes files saved earlier fail in fromJson.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("uri", e.getKey());
            o.put("state", item.state.name());
            o.put("progress", item.progress);
            o.put("path", item.path != null ? item.path : "");
            o.put("downloaded", item.downloaded);
            array.put(o);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    /**
     * @throws JSONException if the text is not a saved cache map
     * @throws IllegalArgumentException if a state name is unknown
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // Every field is required: getString, getInt and getBoolean throw JSONException when one
        // is missing, and a repeated uri keeps the last entry.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.state = CacheItem.CacheItemState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
            item.path = o.getString("path");
            item.downloaded = o.getBoolean("downloaded");
            map.items.put(o.getString("uri"), item);
        }
        return map;
    }

    //==========================================================================================================
    // Parcelable (the listener is not parcelled)
    //==========================================================================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The size comes first and each entry's fields follow in a fixed order that
        // createFromParcel reads back exactly.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The new map starts with no listener; the receiver must call setListener to get
            // status updates.
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; ++i) {
                String uri = in.readString();
                CacheItem item = CacheItem.empty();
                // valueOf throws IllegalArgumentException if the parcel holds a name that
                // CacheItemState does not define.
                item.state = CacheItem.CacheItemState.valueOf(in.readString());
                item.progress = in.readInt();
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
