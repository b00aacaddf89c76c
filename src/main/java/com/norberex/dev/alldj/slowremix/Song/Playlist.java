/*
 * Holds one screen's tracks and a cursor over them, and builds, saves, loads and expands such
 * lists. The cursor moves through a play order: the list order in SEQUENTIAL mode, the permutation
 * in order in SHUFFLE mode. positionOf and indexAt translate between the two, and previous,
 * advance and shuffle all go through them. Builder makes a list from resource string arrays,
 * PlaylistLoader writes and reads one as JSON in the app's files, and PlaylistExpander replaces
 * RSS entries with the tracks of their feeds. The loader and the expander keep a volatile state,
 * so another thread can poll and cancel them.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a cursor, the current index, that moves by the repeat and shuffle
 * modes. Asset tracks are files under {@link #folder} in the app's assets.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum Type { AUTOMATIC }

    public String id;
    /** The assets folder of the asset tracks (src/main/assets/audio). */
    public String folder = "audio";
    public String name;
    public String description;
    public String category;
    public String author;
    public String language;
    public Type type;
    /** The class name of the screen that owns the list. */
    public String ownerName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Kept as passed to the constructor, not copied, so the caller's list and this one are the
     * same object.
     */
    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode, a permutation of the item indexes. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means there is no current track; getItem and currentItem then give null.
     */
    private int currentIndex = -1;

    /**
     * The order starts as the identity 0..n-1, so a SHUFFLE list that was never shuffled plays
     * like a SEQUENTIAL one.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is made here; lookups give null for an invalid index.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    /** The place of an item index in the play order. */
    private int positionOf(int index) {
        // In SHUFFLE mode an index that is not in the order, such as -1, gives -1, so the next
        // step lands on position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // In SHUFFLE mode a position outside 0..size-1 throws; the callers pass only positions
        // they have brought into that range.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** One step back in the play order; before the first track it wraps only for ALL_TRACKS. */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        // With no current track the position counts as 0, so the step back reaches -1 and the wrap
        // rule decides. For example, with five tracks and the current one at position 0,
        // ALL_TRACKS gives position 4 and the other modes stay at 0.
        int position = Math.max(positionOf(currentIndex), 0) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * One step on in the play order. A track that ended is played again in ONE_TRACK mode. After
     * the last track the cursor wraps for ALL_TRACKS or a manual step, else it leaves the list (-1).
     */
    public void advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            // An empty list has no current track, whatever the reason.
            currentIndex = -1;
            return;
        }
        // Only an ended track repeats; a manual step always moves on, even in ONE_TRACK mode.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        // From -1 (no current track, or one not in the order) the next position is 0, the start of
        // the play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            // For example, with five tracks at position 4 in mode OFF, an ended track gives -1 and
            // playback stops, while a manual step wraps to position 0.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** A new play order, led by the current track so the others all play before it comes again. */
    public void shuffle() {
        // Shuffling the order alone leaves currentIndex on the same track; only its place in the
        // order changes.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which takes out the value; remove(int)
            // would drop the element at that position. For example, order 3,0,4,1,2 with current 4
            // becomes 4,3,0,1,2.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The same playlist, by id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same list order. */
    public boolean hasSameItems(Playlist other) {
        // Compares by uri only, so titles and other fields may differ.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(uriAt(i), other.uriAt(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // What counts as the same track is up to AudioItem.isSameTrack, and the first match
            // wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            // The first match wins; a null uri matches the first item whose uri is also null.
            if (TextUtils.equals(uriAt(i), uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the resource arrays hold a remote list, which the playlist manager must expand. */
    public static boolean needsExpansion(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only indexes present in both arrays are checked, so a file with no type is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.RSS) {
                return true;
            }
        }
        return false;
    }

    /** A debugging hook of the screens; this build has nothing to check. */
    public static void checkState() {
    }

    private static String at(String[] values, int i) {
        // A missing entry in a shorter array becomes null instead of an exception.
        return i < values.length ? values[i] : null;
    }

    /** The tracks of the four parallel resource arrays. */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        // The files array sets the count. Titles and descriptions may be shorter, but types must
        // have an entry for each file.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.Source.fromType(types[i])));
        }
        return tracks;
    }

    public static class Builder {
        public String id;
        public Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds the tracks of the string arrays files, titles, descriptions and types. */
        public Builder fromResources(Context context, int files, int titles, int descriptions,
                                     int types) {
            Resources res = context.getResources();
            // Tracks are appended, so several calls build one list from several sets of arrays.
            items.addAll(tracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types)));
            return this;
        }

        public Playlist build() {
            // The playlist gets a copy of the builder's items, so later additions to the builder
            // do not reach a built list.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so the shuffle pins no track at the front.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads or writes a playlist file (JSON) in the app's files dir. A loader is pending until it
     * starts; CANCEL in {@link #action} stops a load that has not read the file yet.
     */
    public static class PlaylistLoader {
        public enum LoaderAction { LOAD, SAVE, CANCEL }

        /**
         * The state runs from PENDING to RUNNING to DONE or FAILED; only open, readPlaylist and
         * writePlaylist change it.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int FAILED = 3;

        /**
         * Volatile so that a CANCEL set on one thread is seen by the thread running open.
         */
        public volatile LoaderAction action;
        /** The file's last-modified time, read by {@link #open}. */
        public long lastModified;
        private final Playlist playlist;
        private volatile int state = PENDING;
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            // Without a playlist the loader can only load; writePlaylist needs the playlist given
            // here.
            action = playlist == null ? LoaderAction.LOAD : LoaderAction.SAVE;
        }

        public boolean isPending() {
            // A cancelled loader reports neither pending nor running, whatever its state.
            return state == PENDING && !isCancelled();
        }

        public boolean isRunning() {
            return state == RUNNING && !isCancelled();
        }

        public boolean isCancelled() {
            return action == LoaderAction.CANCEL;
        }

        public boolean isFailed() {
            return state == FAILED;
        }

        /** Reads the file and its age; {@link #readPlaylist} then makes the playlist of it. */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                // A cancelled loader never touches the file and stays PENDING, with text left
                // unset.
                return;
            }
            state = RUNNING;
            try {
                // lastModified gives 0 when the file does not exist; openFileInput then throws
                // FileNotFoundException, which is an IOException.
                lastModified = context.getFileStreamPath(filename).lastModified();
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The whole file is buffered before decoding, so a multibyte UTF-8 character
                    // is never split at a buffer edge.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // FAILED is recorded before the error goes on, so a poller sees the failure too.
                state = FAILED;
                throw e;
            }
        }

        /**
         * Must follow a successful open, since it parses the text that open read. The tracks
         * array, each track's source and the repeatMode and shuffleMode keys are required; every
         * other key is optional and reads as null when absent.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                // An absent folder key gives null here, not the default audio folder.
                result.folder = json.optString("folder", null);
                result.name = json.optString("name", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.language = json.optString("language", null);
                result.ownerName = json.optString("ownerName", null);
                if (json.has("type")) {
                    result.type = Type.valueOf(json.getString("type"));
                }
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    // The play order is not stored in the file, so a loaded SHUFFLE list gets a
                    // fresh order.
                    result.shuffle();
                }
                state = DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Needs a loader made with a playlist. Writes the JSON, indented by two spaces, over any
         * existing file of that name; the cursor, play order and player state are not saved.
         */
        public void writePlaylist(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is given to put as null, so a missing field
                    // is absent from the file and reads back as null through optString.
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("source", item.source.name()));
                }
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("folder", playlist.folder)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("author", playlist.author)
                        .put("language", playlist.language)
                        .put("ownerName", playlist.ownerName)
                        .put("type", playlist.type != null ? playlist.type.name() : null)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces the file's content rather than appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString(2).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = DONE;
            } catch (JSONException e) {
                state = FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds the expanded playlist from the four resource arrays: each track of the RSS kind is
     * fetched and replaced by the FILE tracks its feed lists, and the feed's channel gives the
     * list its name, description, category, language and author.
     */
    public static class PlaylistExpander {
        /**
         * This is the same state scheme as the loader's: expand moves it from PENDING to RUNNING
         * and on to DONE or FAILED.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int FAILED = 3;

        public final String id;
        public String name;
        public String description;
        public String category;
        public String author;
        public String language;
        public String ownerName;
        /**
         * Filled by expand in source order, with each RSS entry replaced by its feed's items at
         * its place; build hands this same list to the playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;
        /**
         * Volatile so that cancel on one thread is seen by the thread running expand.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PENDING && !cancelled;
        }

        public boolean isRunning() {
            return state == RUNNING && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the expansion at its next step: the next track, answer or feed element. */
        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = RUNNING;
            try {
                for (AudioItem track : tracks(files, titles, descriptions, types)) {
                    // A cancel leaves the loop and the state still becomes DONE; build refuses the
                    // result through the cancelled flag.
                    if (cancelled) {
                        break;
                    }
                    if (track.source == AudioItem.Source.RSS) {
                        // Feed tracks are added as they are read, so a list can hold the tracks of
                        // several feeds and plain tracks, in the order of the resources.
                        readFeed(track.uri);
                    } else {
                        items.add(track);
                    }
                }
                state = DONE;
            } catch (IOException | XmlPullParserException e) {
                // On any fetch or parse error the whole expansion fails, and the tracks gathered
                // so far are never built into a playlist.
                e.printStackTrace();
                state = FAILED;
            }
            // Returns itself, so a caller can chain build.
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state != DONE || cancelled) {
                return null;
            }
            // The repeat and shuffle modes stay at their defaults, OFF and SEQUENTIAL.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.ownerName = ownerName;
            return playlist;
        }

        /** Reads an RSS 2.0 feed: rss (depth 1), channel (2), its fields and items (3). */
        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                int responseCode = connection.getResponseCode();
                // getResponseCode waits for the server, so a cancel made during that wait is
                // honoured here, before any parsing.
                if (cancelled) {
                    return;
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + responseCode);
                }
                XmlPullParser parser = Xml.newPullParser();
                // Tags keep their prefix, as in "itunes:author".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // The cancel flag is checked at every parser event.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String tag = parser.getName();
                    // An item is kept only if it had an enclosure url; an item without one is
                    // dropped.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item != null && item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        // Text, end tags and other events carry nothing this reader needs.
                        continue;
                    } else if (parser.getDepth() == 3 && "item".equals(tag)) {
                        // Depth 3 is a direct child of channel, and an item there starts a new
                        // FILE track with every field null.
                        item = new AudioItem(null, null, null, AudioItem.Source.FILE);
                    } else if (parser.getDepth() == 3) {
                        // Any other child of channel may set one of the list's fields.
                        readChannelField(tag, parser);
                    } else if (item != null && parser.getDepth() == 4) {
                        // item is null outside an item, so depth-4 children of other channel
                        // elements, such as an image's title, are skipped.
                        if ("title".equals(tag)) {
                            // nextText reads the element's text and stops on its end tag, so the
                            // loop's next call moves past the element.
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            // With namespace processing off, the url attribute is found by its
                            // plain name with a null namespace.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void readChannelField(String tag, XmlPullParser parser)
                throws IOException, XmlPullParserException {
            // Tags not listed here are ignored, and a repeated tag overwrites the earlier value.
            if ("title".equals(tag)) {
                name = parser.nextText();
            } else if ("description".equals(tag)) {
                description = parser.nextText();
            } else if ("category".equals(tag)) {
                category = parser.nextText();
            } else if ("language".equals(tag)) {
                language = parser.nextText();
            } else if ("itunes:author".equals(tag)) {
                // The list's author comes only from the iTunes author tag, matched by its full
                // prefixed name.
                author = parser.nextText();
            }
        }
    }
}
