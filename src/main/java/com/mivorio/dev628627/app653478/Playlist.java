package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none) and the modes that
 * decide where the cursor goes next.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: the tracks are expanded from the app's track arrays. NONE: the tracks are fixed.
     */
    public enum ExpandMode { NONE, AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. END_OF_TRACK: the current track finished.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    private static final Random random = new Random();
    private static final ContentMatcher CONTENT_MATCHER = new ContentMatcher();

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String source;
    public String folder;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.NONE;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Rebuilds the playlist that a PlaylistFile loaded; empty when the file loaded nothing.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist saved = file.playlist;
        if (saved != null) {
            id = saved.id;
            title = saved.title;
            description = saved.description;
            imageUrl = saved.imageUrl;
            author = saved.author;
            link = saved.link;
            source = saved.source;
            folder = saved.folder;
            ownerClassName = saved.ownerClassName;
            items = saved.items;
            shuffleMode = saved.shuffleMode;
            expandMode = saved.expandMode;
            repeatMode = saved.repeatMode;
            currentIndex = saved.currentIndex;
        }
    }

    public int size() {
        return (items != null ? items.size() : 0);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /**
     * @return The item at the index, or null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index that is not valid sets the cursor to -1 (no current item).
     */
    public void setCurrentIndex(int index) {
        currentIndex = (isValidIndex(index) ? index : -1);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    /**
     * Moves the cursor back one track. Before the first track it wraps to the last one when
     * repeating all tracks; otherwise the cursor stays and null is returned.
     * @return The new current item, or null when there is none.
     */
    public AudioItem previous() {
        int count = size();
        if (count == 0) {
            return null;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            index = count - 1;
        }
        currentIndex = index;
        return items.get(index);
    }

    /**
     * Moves the cursor on. At the end of a track ONE_TRACK keeps the same track. Otherwise SHUFFLE
     * picks a random other track (with a single track it goes on as SEQUENTIAL), and SEQUENTIAL
     * takes the next one: after the last track ALL_TRACKS wraps to the first, while OFF and
     * ONE_TRACK leave the cursor on the last track and return null, so the caller stops.
     * @return The new current item, or null when playback should stop.
     */
    public AudioItem next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return null;
        }
        int index;
        if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if ((shuffleMode == ShuffleMode.SHUFFLE) && (count > 1)) {
            if (isValidIndex(currentIndex)) {
                // Draw from the other count - 1 tracks, skipping over the current one
                index = random.nextInt(count - 1);
                if (index >= currentIndex) {
                    index++;
                }
            } else {
                index = random.nextInt(count);
            }
        } else {
            index = currentIndex + 1;
            if (index >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return null;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return items.get(index);
    }

    /**
     * @return The cache key of the item at the index (its URI), or null when the index is not valid.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    /**
     * The same playlist, whatever its content: the same id and the same owner class.
     */
    public boolean isSame(Playlist other) {
        return (other != null) && ObjectUtils.areEqual(id, other.id)
                && ObjectUtils.areEqual(ownerClassName, other.ownerClassName);
    }

    public static ContentMatcher contentMatcher() {
        return CONTENT_MATCHER;
    }

    /**
     * True when the app ships track arrays to expand the playlist from.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Radio185958_track_files).length > 0;
    }

    /**
     * Compares two playlists field by field: source, title, description, folder, the three modes,
     * owner class, items and id.
     */
    public static final class ContentMatcher {
        public boolean matches(Playlist a, Playlist b) {
            if ((a == null) || (b == null)) {
                return a == b;
            }
            return ObjectUtils.areEqual(a.source, b.source)
                    && ObjectUtils.areEqual(a.title, b.title)
                    && ObjectUtils.areEqual(a.description, b.description)
                    && ObjectUtils.areEqual(a.folder, b.folder)
                    && (a.shuffleMode == b.shuffleMode)
                    && (a.expandMode == b.expandMode)
                    && (a.repeatMode == b.repeatMode)
                    && ObjectUtils.areEqual(a.ownerClassName, b.ownerClassName)
                    && ObjectUtils.areEqual(a.items, b.items)
                    && ObjectUtils.areEqual(a.id, b.id);
        }
    }

    /**
     * Appends one item per file. A missing title or description is null; a missing type is
     * REMOTE_FILE for an http(s) URI and ASSET otherwise. Stops early when the expander is
     * cancelled.
     */
    private static void addTracks(List<AudioItem> items, String[] files, String[] titles,
                                  String[] descriptions, String[] types, Expander expander) {
        for (int i = 0; i < files.length; i++) {
            if ((expander != null) && expander.isCancelled()) {
                return;
            }
            String title = ((titles != null) && (i < titles.length) ? titles[i] : null);
            String description = ((descriptions != null) && (i < descriptions.length) ? descriptions[i] : null);
            AudioItem item = new AudioItem(files[i], title, description, null);
            if ((types != null) && (i < types.length)) {
                item.type = AudioItem.TrackType.valueOf(types[i].trim());
            } else {
                item.type = (item.isShareableLink() ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET);
            }
            items.add(item);
        }
    }

    /**
     * Builds a playlist straight from the app's track arrays.
     */
    public static class PlaylistBuilder {
        public String id;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Defaults to the class of the context the builder was made with.
         */
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /**
         * Adds the tracks of R.array.Radio185958_track_files, _titles, _descriptions and _types.
         */
        public PlaylistBuilder loadResources(Context context) {
            Resources res = context.getResources();
            addTracks(items, res.getStringArray(R.array.Radio185958_track_files),
                    res.getStringArray(R.array.Radio185958_track_titles),
                    res.getStringArray(R.array.Radio185958_track_descriptions),
                    res.getStringArray(R.array.Radio185958_track_types), null);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<AudioItem>(items);
            return playlist;
        }
    }

    /**
     * Expands a playlist from track arrays on a worker thread; another thread may cancel it at any
     * time.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (moveTo(State.RUNNING)) {
                Playlist.addTracks(items, files, titles, descriptions, types, this);
            }
            return this;
        }

        /**
         * @return The expanded playlist (expand mode AUTOMATIC), or null when cancelled.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.expandMode = ExpandMode.AUTOMATIC;
            playlist.items = new ArrayList<AudioItem>(items);
            return (moveTo(State.FINISHED) ? playlist : null);
        }

        /**
         * A cancelled expander stays cancelled.
         */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file:
     * {"timestamp": ms, "id", "title", "description", "imageUrl", "author", "link", "source",
     * "folder", "ownerClassName" (each left out when null), "shuffleMode", "expandMode",
     * "repeatMode" (enum names), "currentIndex", "items": [{"uri", "title", "description",
     * "type", "artist", "album", "year"}]}.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * When the file was written (ms since the epoch).
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app-private file. Returns early, leaving the state CANCELLED, when cancelled.
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is not a playlist file.
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            InputStream in = null;
            try {
                in = context.openFileInput(name);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    buffer.write(chunk, 0, count);
                }
                JSONObject json = new JSONObject(buffer.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = readJson(json);
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        public void write(DataOutputStream os) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("source", playlist.source);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("expandMode", playlist.expandMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("type", item.type.name());
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    array.put(itemJson);
                }
                json.put("items", array);
                os.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Could not write playlist " + playlist.id, e);
            }
        }

        private Playlist readJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist();
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.author = json.optString("author", null);
            result.link = json.optString("link", null);
            result.source = json.optString("source", null);
            result.folder = json.optString("folder", null);
            result.ownerClassName = json.optString("ownerClassName", null);
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("uri", null),
                        itemJson.optString("title", null), itemJson.optString("description", null),
                        AudioItem.TrackType.valueOf(itemJson.getString("type")));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                result.items.add(item);
            }
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }
    }
}
