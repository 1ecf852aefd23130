package com.bravenix.religiopick.mp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with the track it is on, the order it plays them in and how it repeats. A screen
 * makes one with {@link PlaylistBuilder}; the playlist manager expands it and keeps it in a
 * {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** How the playlist was made: AUTOMATIC from the screen's data. */
    public enum PlaylistType {
        AUTOMATIC
    }

    /** Why the playlist moves on: the listener asked, or the track came to its end. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static final Random random = new Random();

    /** The last playlist built from a path, by id, so that a rebuild by id alone keeps its folder and owner. */
    private static final Map<String, Playlist> origins = Collections.synchronizedMap(new HashMap<String, Playlist>());

    public String id;
    public String name;
    /** The assets folder that holds the playlist's bundled tracks. */
    public String folder;
    /** The class name of the screen that shows the playlist. */
    public String ownerClassName;
    public PlaylistType type;
    public String description;
    public String language;
    public String artist;
    public String genre;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * build hands in a copy, so tracks a builder adds later never reach a built playlist.
     */
    private final List<AudioItem> tracks;
    /** The shuffled play order, as track indexes, drawn from the start; SHUFFLE mode follows it. */
    private final int[] order;
    private int currentIndex = -1;

    /**
     * Starts from the index order, then shuffles, so SHUFFLE has an order even when the mode is
     * set later.
     */
    private Playlist(List<AudioItem> tracks) {
        this.tracks = tracks;
        order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        shuffle();
    }

    /** Playlists share no state (each keeps its own track, order and modes), so there is nothing to refresh. */
    public static void refreshState() {
    }

    /** True when an entry of the data is a .pls or .m3u list on the web, which expanding replaces by its tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // types must be at least as long as files.
            if (isList(AudioItem.Type.of(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isList(AudioItem.Type type, String url) {
        // Locale.US, so that a locale's own case rules, such as dotted and dotless i, do not
        // change the suffix.
        String address = url.toLowerCase(Locale.US);
        // A bundled FILE entry is never expanded, whatever its name ends with.
        return type != AudioItem.Type.FILE && (address.endsWith(".pls") || address.endsWith(".m3u"));
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at this index; null for an index out of the list. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    /** The index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked: an invalid index makes getCurrent null and place() -1, so next starts from
        // the first track.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The index of the same track (address and type), -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            // Matches the address exactly; unlike indexOf, the type is not compared.
            if (tracks.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The download cache's key of a track: its address. */
    public String getKey(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    /** The same list: the same id. */
    public boolean isSameList(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list in the same state: the same tracks, in the same play order, on the same track. */
    public boolean matches(Playlist other) {
        // Both checks are needed. hasSameOrder compares tracks in play order, and the loop below
        // compares them by index.
        if (!isSameList(other) || other.currentIndex != currentIndex || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            // The sizes are equal here, because hasSameOrder checked them.
            if (!tracks.get(i).isSame(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks playing in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int place = 0; place < size(); place++) {
            // In play order, so a SEQUENTIAL and a SHUFFLE list with the same tracks match only if
            // the shuffle happens to keep the index order.
            if (!tracks.get(at(place)).isSame(other.tracks.get(other.at(place)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffled play order. */
    public void shuffle() {
        // Fisher-Yates, so every order is equally likely. j runs from 0 to i inclusive; for 3
        // tracks, i=2 draws from 0..2, then i=1 draws from 0..1.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int track = order[i];
            order[i] = order[j];
            order[j] = track;
        }
    }

    /** The track at this place of the play order. */
    private int at(int place) {
        // SEQUENTIAL ignores order but keeps it, so switching back to SHUFFLE restores the same
        // shuffled order.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[place] : place;
    }

    /** The place of the current track in the play order, -1 for none. */
    private int place() {
        // A linear search, because order keeps no inverse from track to place.
        for (int place = 0; place < tracks.size(); place++) {
            if (at(place) == currentIndex) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order (the first if there is no current one). ONE_TRACK
     * stays on the track that came to its end, ALL_TRACKS goes from the last track to the first.
     * False when there is no next track: the current one stays.
     */
    public boolean next(AdvanceReason reason) {
        // Only a track that came to its end repeats; a MANUAL move goes on. It returns true
        // unchanged, so the caller plays the same track again.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, place() is -1, so this gives 0, the first place.
        int place = place() + 1;
        // Wraps only from the last place: for 3 tracks, place 2 becomes 3 and then 0. On an empty
        // list it gives 0, which the next check rejects.
        if (place == size() && repeatMode == RepeatMode.ALL_TRACKS) {
            place = 0;
        }
        if (place >= size()) {
            return false;
        }
        currentIndex = at(place);
        return true;
    }

    /**
     * Moves to the previous track of the play order (the first if there is no current one);
     * ALL_TRACKS goes from the first track to the last. False when there is none.
     */
    public boolean previous() {
        int place = place();
        // With no current track it goes to the first place. From place 0 it gives -1, which
        // ALL_TRACKS turns into size()-1.
        place = place == -1 ? 0 : place - 1;
        if (place < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            place = size() - 1;
        }
        // This also rejects every move on an empty list, even with ALL_TRACKS.
        if (place < 0 || place >= size()) {
            return false;
        }
        currentIndex = at(place);
        return true;
    }

    /**
     * Makes a playlist: a screen's one from its data arrays, named by its path, or one that keeps a
     * given id and name, whose .pls and .m3u entries addTracks fetches and replaces by the tracks
     * they list. Another thread may cancel addTracks.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * At most 9 digits, so every N fits in an Integer (999999999 < 2^31). "File" and "Title"
         * match in any case.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)\\s*(file|title)(\\d{1,9})\\s*=(.*)");

        /** "folder/id": the assets folder of the bundled tracks and the playlist's id. */
        public String path;
        public PlaylistType type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String language;
        public String artist;
        public String genre;
        public String artwork;

        private String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so the addTracks loop sees a cancel made by another thread.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        /** A screen's playlist; its path names it. */
        public PlaylistBuilder(Context context) {
            // The id and name stay null until build takes the id from path, so path must be set
            // first.
            this(null, null);
        }

        /** A playlist that keeps this id and name, as an expanded one does. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the entries of the data arrays as they are. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, each .pls or .m3u list on the web fetched and replaced by the tracks it
         * lists; an entry that cannot be fetched stays as it is. Stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Moves only from PENDING, so a builder cancelled before the start runs no fetch at
            // all.
            move(PlaylistFile.State.PENDING, PlaylistFile.State.RUNNING);
            // titles, descriptions and types must be at least as long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type trackType = AudioItem.Type.of(types[i]);
                List<String[]> listed = isList(trackType, files[i]) ? fetch(files[i]) : null;
                if (listed == null || listed.isEmpty()) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                } else if (!isCancelled()) {
                    for (String[] entry : listed) {
                        // The list's own title wins; the entry's title, description and type fill
                        // in the rest.
                        tracks.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : titles[i], descriptions[i], trackType));
                    }
                }
            }
            // Moves only from RUNNING, so a cancelled builder stays CANCELLED.
            move(PlaylistFile.State.RUNNING, PlaylistFile.State.DONE);
            return this;
        }

        /** The entries (address, title or null) of the .pls or .m3u list at this address; null if it cannot be fetched. */
        private static List<String[]> fetch(String address) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                // Both timeouts are needed: without them, a server that accepts but never answers
                // stalls the loop.
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    // Decoded as UTF-8, whatever charset the server names.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    // The same suffix test as isList; anything that is not .pls is read as .m3u.
                    return address.toLowerCase(Locale.US).endsWith(".pls") ? readPls(reader) : readM3u(reader);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return null;
            }
        }

        /** A .pls list: FileN is the address and TitleN the title of entry N. */
        private static List<String[]> readPls(BufferedReader reader) throws IOException {
            // A TreeMap keeps entries in numeric order, so File10 comes after File2 rather than
            // after File1.
            Map<Integer, String[]> entries = new TreeMap<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Matcher matcher = PLS_LINE.matcher(line);
                if (matcher.matches()) {
                    Integer n = Integer.valueOf(matcher.group(2));
                    // File and Title lines for the same N may come in either order.
                    if (!entries.containsKey(n)) {
                        entries.put(n, new String[2]);
                    }
                    // A repeated key overwrites the earlier value for that N.
                    entries.get(n)[matcher.group(1).equalsIgnoreCase("file") ? 0 : 1] = matcher.group(3).trim();
                }
            }
            List<String[]> listed = new ArrayList<>();
            for (String[] entry : entries.values()) {
                // A Title line with no matching File line is dropped.
                if (entry[0] != null) {
                    listed.add(entry);
                }
            }
            return listed;
        }

        /** An .m3u list: each line that is not empty or a # comment is an address. */
        private static List<String[]> readM3u(BufferedReader reader) throws IOException {
            // Directive lines such as #EXTINF are skipped, so titles stay null and addTracks uses
            // the entry's title.
            List<String[]> listed = new ArrayList<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    listed.add(new String[]{line, null});
                }
            }
            return listed;
        }

        /** The playlist; built from a path, it takes its folder and id from it. */
        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            if (path != null) {
                // "music/psalms" gives folder "music" and id "psalms". "psalms" gives folder ""
                // and the same id, because Math.max keeps substring from getting -1.
                int slash = path.lastIndexOf('/');
                playlist.folder = path.substring(0, Math.max(slash, 0));
                // A path overrides any id given to the constructor.
                id = path.substring(slash + 1);
            }
            playlist.id = id;
            playlist.name = name != null ? name : id;
            playlist.ownerClassName = ownerClassName;
            playlist.type = type;
            playlist.description = description;
            playlist.language = language;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            Playlist origin = origins.get(id);
            if (path != null) {
                // Each playlist built from a path replaces the earlier one with the same id.
                origins.put(id, playlist);
            } else if (origin != null) {
                // The folder is always taken from the origin; the owner and type are taken only
                // when they are not set.
                playlist.folder = origin.folder;
                if (playlist.ownerClassName == null) {
                    playlist.ownerClassName = origin.ownerClassName;
                }
                if (playlist.type == null) {
                    playlist.type = origin.type;
                }
            }
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        /**
         * Synchronized with move, so a concurrent move cannot overwrite the cancel.
         */
        public synchronized void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        private synchronized void move(PlaylistFile.State from, PlaylistFile.State to) {
            if (state == from) {
                state = to;
            }
        }
    }

    /**
     * The playlist's file: JSON in the app's private files, stamped with the time it was saved. A
     * load opens the file, then reads the playlist; another thread cancels it by setting state.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        /** A file to load. */
        public PlaylistFile() {
            this(null);
        }

        /** A file to save this playlist in. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            // Reads only from PENDING, so a file already opened or cancelled leaves json null and
            // read returns null.
            if (!move(State.PENDING, State.RUNNING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                } finally {
                    in.close();
                }
                // A missing timestamp throws JSONException, which marks the file FAILED.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                move(State.RUNNING, State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                // This includes FileNotFoundException, so a missing file ends FAILED too; the
                // caller can tell the two apart by the exception's type.
                move(State.RUNNING, State.FAILED);
                throw e;
            }
            // A cancel made while reading stays CANCELLED, but json is set all the same.
            move(State.RUNNING, State.DONE);
        }

        /** The playlist of the opened file; null if none was opened. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem track = new AudioItem(item.getString("url"), item.getString("title"),
                            item.getString("description"), AudioItem.Type.valueOf(item.getString("type")));
                    track.artist = item.getString("artist");
                    track.album = item.getString("album");
                    track.year = item.getString("year");
                    tracks.add(track);
                }
                Playlist read = new Playlist(tracks);
                read.id = text("id");
                read.name = text("name");
                read.folder = text("folder");
                read.ownerClassName = text("ownerClassName");
                // isNull is true for a missing key too; write's put with a null value drops the
                // key, so the field reads back as null.
                read.type = json.isNull("type") ? null : PlaylistType.valueOf(json.getString("type"));
                read.description = text("description");
                read.language = text("language");
                read.artist = text("artist");
                read.genre = text("genre");
                read.artwork = text("artwork");
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return read;
            } catch (JSONException e) {
                // Set directly, whatever the state was.
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        private String text(String key) {
            // isNull is true for a missing key and for JSON null, so both give null rather than a
            // string.
            return json.isNull(key) ? null : json.optString(key);
        }

        /** Writes the playlist to the file, stamped with the time now. */
        public void write(Context context, String filename) throws IOException {
            // Unlike open, it writes whatever the state is; a file cancelled first stays CANCELLED
            // afterwards.
            move(State.PENDING, State.RUNNING);
            try {
                // Set before the JSON is made, so the file and this object hold the same time.
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("type", track.type.name())
                            .put("artist", track.artist).put("album", track.album).put("year", track.year));
                }
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("tracks", items)
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("type", playlist.type != null ? playlist.type.name() : null)
                        .put("description", playlist.description).put("language", playlist.language)
                        .put("artist", playlist.artist).put("genre", playlist.genre).put("artwork", playlist.artwork)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
                // MODE_PRIVATE replaces any earlier content of the file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                move(State.RUNNING, State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                move(State.RUNNING, State.FAILED);
                throw e;
            }
            move(State.RUNNING, State.DONE);
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.FAILED;
        }

        /**
         * Check and set happen under one lock, so only one thread wins a given move.
         */
        private synchronized boolean move(State from, State to) {
            if (state == from) {
                state = to;
                return true;
            }
            return false;
        }
    }
}
