/*
 * Holds the tracks of one playlist with its current position, play order and saved form. Instances
 * come from three places: Builder reads string-array resources directly, PlaylistExpander reads
 * the same arrays but fetches RSS feeds for podcast entries, and PlaylistLoader rebuilds a list
 * from the JSON file its save wrote. advance and previous compute the new current index from
 * playOrder, which in SHUFFLE mode is the cached shuffledOrder, rebuilt whenever its length no
 * longer matches the list. The history deque is static, so every Playlist instance shares it, and
 * every access locks on the deque itself.
 */
package com.callevio.rja3nabdinefhg;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * A list of {@link AudioItem}s with a current index (-1 = none) and a play order.
 * <p>
 * The play order is the list order in {@link PlaylistMode#SEQUENTIAL} mode and a random
 * permutation, made by {@link #shuffle()}, in {@link PlaylistMode#SHUFFLE} mode.
 * {@link #advance(AdvanceReason)} and {@link #previous()} move the current index along it.
 */
public class Playlist {

    public enum AdvanceReason {
        /** the user asked for the next track: always moves on, wrapping at the end */
        MANUAL,
        /** the current track finished: follows the repeat mode */
        TRACK_ENDED
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * ONE_TRACK and OFF only matter for TRACK_ENDED advances; at the end of the order ALL_TRACKS
     * behaves like MANUAL and wraps.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistOrigin {
        AUTOMATIC
    }

    /**
     * Indices visited through advance, most recent first, so previous can go back to the track
     * played before. Static: cleared with {@link #clearHistory()} before a list is re-indexed.
     */
    private static final Deque<Integer> history = new ArrayDeque<>();

    /**
     * Identity used by isSameAs and isEqualTo, and the source of folder through folderOf.
     */
    public String id;
    public String name;
    public String description;
    public String source;
    public String category;
    public String artwork;
    /** the assets sub-folder of the list's asset tracks */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by the nested builders and fromJson, so a built list never changes size; indices
     * held in shuffledOrder stay within range while it lasts.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid list index: setCurrentIndex, advance and previous only ever store one
     * of these.
     */
    private int currentIndex = -1;
    /** the shuffled play order, or null until made */
    private int[] shuffledOrder;

    /**
     * folder is derived once here from id; fromJson may then replace it with the saved value.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(id);
    }

    /**
     * @return the part of key before the first '/', or "" if there is none
     */
    private static String folderOf(String key) {
        // Null-safe: a null key gives slash -1 and so the empty folder; "music/rock" gives
        // "music", while "rock" gives "".
        int slash = key != null ? key.indexOf('/') : -1;
        return slash >= 0 ? key.substring(0, slash) : "";
    }

    /**
     * @return true when any of the track types is "podcast", so the list has to be expanded by
     * the PlaylistManager
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array is inspected, and a single podcast entry is enough to return true.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Source.parse(type) == AudioItem.Source.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the play history used by {@link #previous()}.
     */
    public static void clearHistory() {
        // Every access to the shared deque locks on it, because ArrayDeque does no locking of its
        // own.
        synchronized (history) {
            history.clear();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * @param index the new current index; an invalid index sets -1 (none)
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 items, 2 is kept while 3 or -5 become -1, so currentIndex never goes out
        // of range.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * @return true if index is the current track's index
     */
    public boolean isCurrentIndex(int index) {
        // Also checks validity, so asking about -1 gives false even though -1 is the value
        // currentIndex holds for no track.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        // Gives null when no track is current, because getItem treats -1 as invalid.
        return getItem(currentIndex);
    }

    /**
     * @return the item at index, or null if the index is invalid
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at index, or null if the index is invalid
     */
    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * @return the index of the first item that is the same track as item, or -1
     */
    public int indexOf(AudioItem item) {
        // Matches through isSameTrack rather than equals, so the result follows AudioItem's own
        // rule for track identity.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with this uri, or -1
     */
    public int indexOf(String uri) {
        // A null uri matches nothing; items whose uri is null are passed over, since equals is
        // called on the argument.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order, used while the mode is SHUFFLE. The current index (a list
     * index) is kept.
     */
    public void shuffle() {
        // Builds 0..n-1 and permutes it; 3 items might give [2,0,1]. The array holds list indices,
        // not items, so currentIndex needs no conversion.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffledOrder = new int[order.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = order.get(i);
        }
    }

    /**
     * @return the list indices in play order
     */
    private int[] playOrder() {
        // Reusing the cached permutation makes repeated advances walk one stable order; it is
        // rebuilt only when missing or when its length differs from the item count.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // SEQUENTIAL builds a fresh identity order on each call. shuffledOrder is kept, so
        // switching back to SHUFFLE resumes the earlier permutation.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search from a list index to its position in the play order; gives -1 when the index,
     * such as -1 for no track, is not present.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index to the next track in play order. MANUAL always moves on and wraps
     * at the end. TRACK_ENDED follows the repeat mode: ONE_TRACK stays on the current track,
     * ALL_TRACKS moves on and wraps, OFF moves on and sets -1 after the last track.
     */
    public void advance(AdvanceReason reason) {
        int old = currentIndex;
        // With no items there is nothing to move to, so the index is cleared and history is left
        // untouched.
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        boolean trackEnded = reason == AdvanceReason.TRACK_ENDED;
        // Repeat-one keeps the index and records no history. With no current track it falls
        // through and starts from the first entry in order.
        if (trackEnded && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(old)) {
            return;
        }
        // Example with order [2,0,1]: from 2 (pos 0) next is 0. From 1 (pos 2, last) MANUAL or
        // ALL_TRACKS wraps to 2, while TRACK_ENDED with OFF gives -1. From -1 (pos -1) playback
        // starts at 2.
        int[] order = playOrder();
        int pos = positionOf(order, old);
        int next;
        if (pos < 0) {
            next = order[0];
        } else if (pos + 1 < order.length) {
            next = order[pos + 1];
        } else if (trackEnded && repeatMode != RepeatMode.ALL_TRACKS) {
            next = -1;
        } else {
            next = order[0];
        }
        // Only a real move away from a valid track is recorded, so a one-item list wrapping onto
        // itself, or a start from -1, leaves history as it was.
        if (isValidIndex(old) && next != old) {
            synchronized (history) {
                history.push(old);
            }
        }
        currentIndex = next;
    }

    /**
     * Moves the current index back to the track played before it, or without history one step
     * back in play order (wrapping to the last).
     */
    public void previous() {
        // With no items there is no earlier track, so the index is cleared.
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        synchronized (history) {
            // Pops entries until one is usable. Because history is shared between lists, entries
            // past this list's end are thrown away, and so are entries equal to the current track.
            while (!history.isEmpty()) {
                int index = history.pop();
                if (isValidIndex(index) && index != currentIndex) {
                    currentIndex = index;
                    return;
                }
            }
        }
        // Fallback without usable history: one step back in play order. Positions 0 and -1 (no
        // current track) both go to the last entry; order [2,0,1] from 2 gives 1.
        int[] order = playOrder();
        int pos = positionOf(order, currentIndex);
        currentIndex = pos > 0 ? order[pos - 1] : order[order.length - 1];
    }

    /**
     * @return true if other is the same logical playlist (same id); false for null
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another list whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true if other has the same id and the same tracks in the same order
     */
    public boolean isEqualTo(Playlist other) {
        return isSameAs(other) && sameTracks(other);
    }

    /**
     * @return true if other has the same tracks and the same play order, so it needs no reshuffle
     */
    public boolean hasSameItems(Playlist other) {
        // Compares the play orders of both lists, which in SHUFFLE mode may create and cache a
        // permutation on either one; two shuffled lists match only if their permutations agree.
        return other != null && sameTracks(other) && Arrays.equals(playOrder(), other.playOrder());
    }

    private boolean sameTracks(Playlist other) {
        // Compares by position: the same tracks in a different order count as different.
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String at(String[] values, int i) {
        // Pads short or missing arrays: a null array, an index past the end or a null entry all
        // give "", so the parallel arrays may differ in length without an exception.
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    /**
     * Builds a list straight from the string-array resources, without network.
     */
    public static class Builder {
        /** the list's id and name; its part before the first '/' is the assets folder */
        public String key;
        public PlaylistOrigin origin;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Adds one item per entry of the files array: uri = files[i], with the title,
         * description and track type of the same index.
         */
        public Builder withResources(Context context, int filesRes, int titlesRes,
                                     int descriptionsRes, int typesRes) {
            // The files array sets the item count; shorter titles, descriptions or types are
            // padded by at, and entries beyond the files length are ignored.
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                        AudioItem.Source.parse(at(types, i))));
            }
            // Returns this so calls can be chained into build().
            return this;
        }

        public Playlist build() {
            // key serves as both id and name; a null key gives a null id, so isSameAs is always
            // false, and an empty folder.
            Playlist playlist = new Playlist(key, key);
            // Each built list gets its own item list, although the AudioItem objects are shared
            // with the builder and with earlier builds.
            playlist.items.addAll(items);
            // Unset modes fall back to the same defaults as the Playlist fields, SEQUENTIAL and
            // OFF.
            playlist.playlistMode = playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            return playlist;
        }
    }

    /**
     * Builds a list from the string arrays, replacing each podcast entry (an RSS 2.0 feed URL)
     * by the feed's audio episodes. Runs synchronously on the caller's (worker) thread;
     * {@link #cancel()} may be called from another thread.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        public String description;
        public String source;
        public String category;
        public String artwork;

        /**
         * volatile so that cancel and the status getters work from a thread other than the one
         * running expand. pending goes false as soon as expand starts; running is true only while
         * it runs.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * The feed connection that is open right now, published so that cancel can disconnect it
         * in the middle of a fetch.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set only at the end of an uncancelled expand that did not fail; null while it runs and
         * after a failure or cancel.
         */
        private Playlist result;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops the expansion; {@link #getPlaylist()} then returns null.
         */
        public void cancel() {
            // The flag is set before the connection is read, so a readFeed that publishes its
            // connection afterwards still sees the flag. The local copy guards against expand
            // clearing the field in between.
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /**
         * @return the expanded list, or null if the expansion failed or was cancelled
         */
        public Playlist getPlaylist() {
            return result;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Clearing result means a second call on the same expander never leaves an earlier
            // list in place.
            pending = false;
            running = true;
            result = null;
            try {
                Playlist playlist = new Playlist(id, name);
                playlist.description = description;
                playlist.source = source;
                playlist.category = category;
                playlist.artwork = artwork;
                // Cancel is checked between entries, so after a cancel no further feed is opened.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source type = AudioItem.Source.parse(at(trackTypes, i));
                    // A podcast entry is replaced in place by zero or more episodes, keeping the
                    // file order; the entry's own title and description are not used.
                    if (type == AudioItem.Source.PODCAST) {
                        playlist.items.addAll(readFeed(files[i]));
                    } else {
                        playlist.items.add(new AudioItem(at(titles, i), at(descriptions, i),
                                files[i], type));
                    }
                }
                // A cancel that arrives after the last entry still discards the list, so
                // getPlaylist gives null whenever cancel was called during the run.
                if (!cancelled) {
                    result = playlist;
                }
            } catch (IOException | XmlPullParserException e) {
                if (!cancelled) {
                    e.printStackTrace();
                }
            } finally {
                // Cleared on every outcome, so a later cancel cannot disconnect a connection from
                // a finished run.
                connection = null;
                running = false;
            }
            return this;
        }

        /**
         * @return one item per feed &lt;item&gt; with an audio/* &lt;enclosure&gt;
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancel check: if cancel ran before this assignment its flag is
            // already set and caught here; if cancel runs after it, it can disconnect this
            // connection.
            connection = http;
            if (cancelled) {
                throw new InterruptedIOException("cancelled");
            }
            // 15 seconds for the connect and for each read, so an unresponsive server fails the
            // run with an IOException instead of blocking it indefinitely.
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            try {
                // getResponseCode sends the request; any status other than 200, such as 404, fails
                // the whole expansion.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = http.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                String audioUrl = null;
                // The loop also stops on cancel; the flag is checked again afterwards to tell a
                // cancel from a complete document.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Tags are matched by name at any depth. A channel-level title or
                        // description before the first item is skipped, because episode is still
                        // null then.
                        if ("item".equals(tag)) {
                            episode = new AudioItem("", "", "", AudioItem.Source.URL);
                            audioUrl = null;
                        } else if (episode != null && "title".equals(tag)) {
                            // nextText reads up to the matching end tag; a title or description
                            // holding child elements makes it throw XmlPullParserException, which
                            // ends the expansion.
                            episode.title = parser.nextText().trim();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            // A null namespace selects unqualified attributes. Only audio types
                            // such as audio/mpeg count, and a later audio enclosure in the same
                            // item replaces an earlier one.
                            String type = parser.getAttributeValue(null, "type");
                            String url = parser.getAttributeValue(null, "url");
                            if (url != null && type != null && type.startsWith("audio/")) {
                                audioUrl = url;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An item is kept only if it had an audio enclosure; items with none, such
                        // as video-only episodes, are dropped.
                        if (episode != null && audioUrl != null) {
                            episode.uri = audioUrl;
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
                if (cancelled) {
                    throw new InterruptedIOException("cancelled");
                }
            } finally {
                // Disconnects on every path, including errors and cancels.
                http.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Saves a list to, and loads it from, a private JSON file:
     * {"timestamp":ms, "playlist":{...}}. Setting {@link #state} to CANCELLED from another thread
     * stops a read or write in progress.
     */
    public static class PlaylistLoader {
        public enum FileState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that a CANCELLED set by another thread is seen by a running save or load.
         * Once it is CANCELLED, setState never changes it again.
         */
        public volatile FileState state = FileState.IDLE;
        /** when the loaded file was saved, in ms since the epoch (set by load) */
        public long timestamp;
        /**
         * The list to save; set only by the one-argument constructor.
         */
        private Playlist playlist;
        /**
         * The parsed root of the last successful load, or null; getPlaylist converts it each time
         * it is called.
         */
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        /** sets the state unless it was cancelled meanwhile */
        private void setState(FileState next) {
            if (state != FileState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Writes the list given to the constructor to filename with the current time as its
         * timestamp.
         *
         * @throws IOException on a write error, or InterruptedIOException when cancelled
         */
        public void save(Context context, String filename) throws IOException {
            setState(FileState.WRITING);
            try {
                if (playlist == null) {
                    throw new IOException("no playlist to save");
                }
                byte[] data;
                try {
                    JSONObject root = new JSONObject();
                    timestamp = System.currentTimeMillis();
                    root.put("timestamp", timestamp);
                    root.put("playlist", toJson(playlist));
                    // The whole file is serialized in memory first, so a cancel can be honoured
                    // before the file is opened and a JSON error never leaves a partial file.
                    data = root.toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                // Cancel is checked only at this point; once writing has begun it runs to the end.
                if (isCancelled()) {
                    throw new InterruptedIOException("save cancelled");
                }
                // MODE_PRIVATE replaces any existing file of this name in the app's private
                // storage.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                setState(FileState.DONE);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
        }

        /**
         * Reads filename and its timestamp. A cancel during the read leaves the state
         * CANCELLED and reads nothing.
         *
         * @throws java.io.FileNotFoundException if the file does not exist
         * @throws IOException if it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            // Cleared first, so after a failed or cancelled load getPlaylist throws instead of
            // returning an earlier list.
            loaded = null;
            setState(FileState.READING);
            // If the state was already CANCELLED, setState left it unchanged, and load returns
            // without reading or throwing.
            if (isCancelled()) {
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each 8 KB chunk. Returning leaves loaded null and the
                        // state CANCELLED, and the finally still closes the file.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                try {
                    JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    // A missing timestamp or playlist object is a JSONException and is reported as
                    // an IOException; the list itself is converted only later, by getPlaylist.
                    timestamp = root.getLong("timestamp");
                    root.getJSONObject("playlist");
                    loaded = root;
                } catch (JSONException e) {
                    throw new IOException("not a saved playlist: " + filename, e);
                }
                setState(FileState.DONE);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
        }

        /**
         * @return the list read by {@link #load}
         * @throws IOException if load did not succeed or the content is not a valid list
         */
        public Playlist getPlaylist(Context context) throws IOException {
            if (loaded == null) {
                throw new IOException("no playlist loaded");
            }
            try {
                // valueOf throws IllegalArgumentException for an unknown mode name, so that is
                // caught together with JSONException.
                return fromJson(loaded.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist", e);
            }
        }

        /**
         * Neither shuffledOrder nor history is written, so a list reloaded in SHUFFLE mode gets a
         * fresh permutation the first time it is used. JSONObject.put drops keys whose value is
         * null, and fromJson covers those through its defaults.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("description", p.description);
            json.put("source", p.source);
            json.put("category", p.category);
            json.put("artwork", p.artwork);
            json.put("folder", p.folder);
            json.put("repeatMode", p.repeatMode.name());
            json.put("playlistMode", p.playlistMode.name());
            // The list index is saved, not a position in the play order.
            json.put("currentIndex", p.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                entry.put("source", item.source.name());
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // id and every item's uri are required (getString throws when they are missing); the
            // other fields fall back to defaults.
            Playlist p = new Playlist(json.getString("id"), json.optString("name", null));
            p.description = json.optString("description", null);
            p.source = json.optString("source", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            // A saved folder overrides the one derived from id; if none was saved, the derived
            // value stays.
            p.folder = json.optString("folder", p.folder);
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.playlistMode = PlaylistMode.valueOf(
                    json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title"), entry.optString("description"),
                        entry.getString("uri"), AudioItem.Source.parse(entry.optString("source")));
                item.album = entry.optString("album");
                item.artist = entry.optString("artist");
                item.year = entry.optString("year");
                p.items.add(item);
            }
            // Set after the items are added, so setCurrentIndex checks it against the loaded size;
            // an out-of-range value becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
