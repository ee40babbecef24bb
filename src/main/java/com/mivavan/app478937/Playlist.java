package com.mivavan.app478937;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the position being played, the play order (in order or
 * shuffled) and the repeat mode.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist comes from; the screens build theirs from their resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by all playlists and created lazily by prepare(); shuffle() calls prepare() itself.
     */
    private static Random random;

    public String id;
    public String name;
    public int version;
    public long created;
    public long updated;
    public String options;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClass;
    /** Asset sub folder of the asset tracks, "" for the assets root. */
    public String folder = "";
    /** The playing service's state, while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: order.get(n) is the item index played n-th. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex keeps it at -1 or at a valid index.
     */
    private int currentIndex = -1;

    /** Sets up what the playlists share (the shuffle's random source) before they are compared or shuffled. */
    public static synchronized void prepare() {
        if (random == null)
            random = new Random();
    }

    /**
     * Whether the screen's tracks are built by a playlist manager: the files and track types arrays
     * exist, hold the same number of tracks, and at least one.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        try {
            Resources res = context.getResources();
            String[] types = res.getStringArray(trackTypesResId);
            // A missing array id throws NotFoundException, which reads as not expandable.
            return types.length > 0 && types.length == res.getStringArray(filesResId).length;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of failing.
        currentIndex = hasItem(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // While nothing is current, no index counts as current, -1 included.
        return index != -1 && index == currentIndex;
    }

    /** The key under which the cache keeps a track's resume position. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Playlist id, slash, track URL: id "main" and URL "a.mp3" give "main/a.mp3"; null for an
        // index out of range.
        return item == null ? null : id + "/" + item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).url.equals(url))
                return i;
        return -1;
    }

    /** Same playlist: the same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameTracks(Playlist other) {
        // Compares the items pairwise in stored order; the play order is not consulted.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        return true;
    }

    /** The same playlist with the same tracks in the same play order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist))
            return false;
        Playlist playlist = (Playlist) other;
        // The order is compared even in SEQUENTIAL mode, where playback ignores it.
        return isSameAs(playlist) && hasSameTracks(playlist) && order.equals(playlist.order);
    }

    /** Draws a new play order; the current track stays current and is played first. */
    public void shuffle() {
        prepare();
        // Shuffles the stored order, so it must already hold every item index (build() fills it
        // first).
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove() drop the value, not the element at that position: [2,
            // 0, 1] with current 1 becomes [1, 2, 0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private void resetOrder() {
        order.clear();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
    }

    /** Moves to the track after the current one in play order; returns false at the end with repeat off. */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // With no current track, the first track in play order becomes current.
        if (currentIndex == -1) {
            currentIndex = playOrder().get(0);
            return true;
        }
        // Only an ended track repeats itself; a manual advance moves on even in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // A current index missing from the stored order gives position 0.
        int position = playOrder().indexOf(currentIndex) + 1;
        if (position == items.size()) {
            // At the end with repeat off, the current track stays on the last one.
            if (repeatMode == RepeatMode.OFF)
                return false;
            // ALL_TRACKS, and ONE_TRACK on a manual advance, wrap to the first track.
            position = 0;
        }
        currentIndex = playOrder().get(position);
        return true;
    }

    /** Moves to the track before the current one in play order, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty())
            return;
        // With no current track, indexOf gives -1, so the last track becomes current, as it does
        // from the first.
        int position = playOrder().indexOf(currentIndex) - 1;
        currentIndex = playOrder().get(position < 0 ? items.size() - 1 : position);
    }

    private List<Integer> playOrder() {
        // Shuffled play uses the stored order. Sequential play builds 0..n-1 on each call and
        // leaves the stored order untouched, so switching back to SHUFFLE resumes the earlier
        // shuffle.
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(item.toJson());
        // The order is saved in both modes, so a shuffle survives a reload.
        return new JSONObject().put("id", id).put("name", name).put("version", version)
                .put("created", created).put("updated", updated).put("options", options)
                .put("source", source.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("ownerClass", ownerClass)
                .put("folder", folder).put("currentIndex", currentIndex)
                .put("order", new JSONArray(order)).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // id, source, both modes, items and order are required: a missing key throws
        // JSONException, an unknown enum name IllegalArgumentException.
        playlist.id = json.getString("id");
        playlist.name = json.optString("name", null);
        playlist.version = json.optInt("version");
        playlist.created = json.optLong("created");
        playlist.updated = json.optLong("updated");
        playlist.options = json.optString("options", null);
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.ownerClass = json.optString("ownerClass", null);
        playlist.folder = json.optString("folder", "");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++)
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        JSONArray order = json.getJSONArray("order");
        for (int i = 0; i < order.length(); i++)
            playlist.order.add(order.getInt(i));
        // Set after the items are loaded so that the range check sees them; an index out of range
        // becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /** A step of a playlist manager: runs on its worker thread, and can be cancelled from another thread. */
    public abstract static class Step {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen by the worker's checks.
         */
        public volatile LoadState state = LoadState.PENDING;

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist: its settings, then its tracks from a screen's four resource arrays (files,
     * titles, descriptions, track types).
     */
    public static class PlaylistExpander extends Step {

        public String id;
        public String name;
        public int version;
        public long created;
        public long updated;
        public String options;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String folder = "";

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // Only the name is set; id stays null, so the built playlist matches no other through
            // isSameAs.
            name = context.getClass().getSimpleName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Adds one track per file; a title or description missing from its array is left empty. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == LoadState.CANCELLED)
                return this;
            state = LoadState.RUNNING;
            // The files array sets the track count; shorter parallel arrays fill in empty text and
            // a null type.
            for (int i = 0; i < files.length; i++) {
                // Checked for each track: a cancel keeps the tracks added so far and leaves the
                // state CANCELLED.
                if (state == LoadState.CANCELLED)
                    return this;
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Type.parse(i < trackTypes.length ? trackTypes[i] : null)));
            }
            state = LoadState.DONE;
            return this;
        }

        /** Stops a pending or running expansion; a finished one stays finished. */
        public void cancel() {
            // Every state but DONE becomes CANCELLED, PENDING and RUNNING included.
            if (state != LoadState.DONE)
                state = LoadState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.version = version;
            // 0 means unset: created becomes now, and updated falls back to created.
            playlist.created = created != 0 ? created : System.currentTimeMillis();
            playlist.updated = updated != 0 ? updated : playlist.created;
            playlist.options = options;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.folder = folder;
            playlist.items.addAll(items);
            // Fills the order with 0..n-1 first, since shuffle() only permutes what is there; no
            // track is current yet, so none is moved to the front.
            playlist.resetOrder();
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files directory. open() finds the file and its time,
     * read() parses it; write() saves the playlist given to the constructor.
     */
    public static class PlaylistFile extends Step {

        /** When the file was last written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private File file;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public void open(Context context, String filename) throws FileNotFoundException {
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            file = new File(context.getFilesDir(), filename);
            // A missing path or a directory marks the step FAILED before throwing.
            if (!file.isFile()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
        }

        /** Reads the opened file; returns null if cancelled. */
        public Playlist read(Context context) throws IOException {
            if (isCancelled())
                return null;
            state = LoadState.RUNNING;
            // Needs open() first, which sets file.
            try (InputStream in = new FileInputStream(file)) {
                // Sized from the file's current length; the loop stops at end of stream, and only
                // the n bytes actually read are parsed.
                byte[] data = new byte[(int) file.length()];
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0)
                        break;
                    n += r;
                }
                Playlist result = fromJson(new JSONObject(new String(data, 0, n, StandardCharsets.UTF_8)));
                state = LoadState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("broken playlist file " + file, e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // Reached only after the stream closes, so a failed close leaves the state short of
            // DONE.
            state = LoadState.DONE;
        }
    }
}
