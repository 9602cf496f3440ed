package com.obmeren.twicebdz;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the play order (shuffled or not), the current track and the
 * repeat mode. A screen's playlist is built from its resource arrays by a PlaylistExpander and
 * kept in a JSON file by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * AUTOMATIC lists are built by the app from its resources; MANUAL ones are loaded as saved.
     */
    public enum PlaylistLoadMode {
        AUTOMATIC, MANUAL
    }

    /**
     * MANUAL is a user's next/previous; AUTOMATIC is the advance at the end of a track, which
     * repeats the track under ONE_TRACK.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /** The owner activity's class name; it tells one screen's playlist from another's. */
    public String id = "";
    /** The playlist's name: the asset folder its sounds are in. */
    public String name = "";
    /** Asset paths of the tracks are relative to this folder when it is not empty. */
    public String folder = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String category = "";
    public String language = "";
    public String coverImage = "";
    public String version = "";
    public String systemIdentifier = "";
    public String audioGroups = "";
    public String options = "";
    public String trackType = "";
    public String files = "";
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order: positions into items. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    public static Playlist emptyPlaylist() {
        return new Playlist();
    }

    /**
     * True when any of the track types asks for expansion (a remote playlist whose entries become
     * tracks), so the list is built by the playlist manager in the background.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    /**
     * The cache key of the track at index: its URI.
     */
    public String getEntry(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end, ALL_TRACKS wraps to the first track and
     * OFF stays where it is; an AUTOMATIC advance under ONE_TRACK stays on the current track.
     * Returns false when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        if (this.items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex >= 0) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= this.order.length) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = this.order[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; ALL_TRACKS wraps from the first to the last.
     */
    public boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS || this.currentIndex < 0) {
                return false;
            }
            position = this.order.length - 1;
        }
        this.currentIndex = this.order[position];
        return true;
    }

    /**
     * A new random play order; the current track comes first so playback goes on from it.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            if (i != this.currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, new Random());
        if (this.currentIndex >= 0) {
            positions.add(0, this.currentIndex);
        }
        for (int i = 0; i < positions.size(); i++) {
            this.order[i] = positions.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(this.order, other.order);
    }

    /**
     * The same screen's playlist, whatever its current track or order.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && this.id.length() > 0 && this.id.equals(other.id);
    }

    /**
     * The same playlist holding the same tracks in the same order.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).isSameTrack(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return hasSameOrder((Playlist) other);
    }

    private int orderPosition() {
        for (int i = 0; i < this.order.length; i++) {
            if (this.order[i] == this.currentIndex) {
                return i;
            }
        }
        return -1;
    }

    void add(AudioItem item) {
        this.items.add(item);
        this.order = Arrays.copyOf(this.order, this.items.size());
        this.order[this.items.size() - 1] = this.items.size() - 1;
    }

    private static final String[] DETAILS = {"id", "name", "folder", "title", "description", "author", "category",
            "language", "coverImage", "version", "systemIdentifier", "audioGroups", "options", "trackType", "files"};

    String[] details() {
        return new String[]{this.id, this.name, this.folder, this.title, this.description, this.author, this.category,
                this.language, this.coverImage, this.version, this.systemIdentifier, this.audioGroups, this.options,
                this.trackType, this.files};
    }

    /**
     * Builds a Playlist: from a screen's resource arrays (constructed with a Context), or from a
     * saved playlist's details and the arrays, on the playlist manager's worker thread (constructed
     * with an id and a name). Remote playlist entries are fetched and their tracks added in their
     * place. A running build can be cancelled from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /** The asset folder of the screen's sounds; it becomes the playlist's name and folder. */
        public String path = "";
        public String ownerClassName = "";
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = name;
        }

        /**
         * Adds the tracks of the four resource arrays.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track per entry; an entry of type playlist is fetched and its tracks added instead,
         * or skipped when it can't be read. Titles and descriptions may be shorter than files.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (this.state == State.PENDING) {
                this.state = State.RUNNING;
            }
            for (int i = 0; i < files.length && this.state == State.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.parse(i < trackTypes.length ? trackTypes[i] : "");
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        for (AudioItem item : fetchEntries(files[i], description)) {
                            add(item);
                        }
                    } catch (IOException e) {
                        Log.w("Playlist", "Skipped the list at " + files[i] + ": " + e);
                    }
                } else {
                    add(new AudioItem(files[i], type, title, description));
                }
            }
            if (this.state == State.RUNNING) {
                this.state = State.DONE;
            }
            return this;
        }

        /**
         * Reads an M3U (#EXTINF titles) or PLS (FileN/TitleN) list at url; relative entries are
         * resolved against it.
         */
        private List<AudioItem> fetchEntries(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<AudioItem> result = new ArrayList<AudioItem>();
            List<String> plsTitles = new ArrayList<String>();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = "";
                String line;
                while ((line = reader.readLine()) != null && this.state == State.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        result.add(new AudioItem(new URL(new URL(url), line.substring(line.indexOf('=') + 1).trim()).toString(),
                                AudioItem.Type.URL, "", description));
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        result.add(new AudioItem(new URL(new URL(url), line).toString(), AudioItem.Type.URL, title, description));
                        title = "";
                    }
                }
            } finally {
                connection.disconnect();
            }
            for (int i = 0; i < plsTitles.size() && i < result.size(); i++) {
                result.get(i).title = plsTitles.get(i);
            }
            return result;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.setDetails(details());
            if (this.path.length() > 0) {
                playlist.name = this.path;
                playlist.folder = this.path;
            }
            if (this.ownerClassName.length() > 0) {
                playlist.id = this.ownerClassName;
            }
            playlist.loadMode = this.loadMode;
            playlist.repeatMode = this.repeatMode;
            playlist.shuffleMode = this.shuffleMode;
            for (AudioItem item : ((Playlist) this).items) {
                playlist.add(item);
            }
            return playlist;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public boolean isRunning() {
            return this.state == State.RUNNING;
        }

        public boolean isPending() {
            return this.state == State.PENDING;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files. load reads the file and its
     * age (lastModified); read then decodes it. Setting state to CANCELLED from another thread
     * stops a load between reads.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in milliseconds. */
        public long lastModified;
        private Playlist playlist;
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                this.state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            start();
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (this.state == LoaderState.RUNNING && (count = in.read(buffer)) != -1) {
                    text.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                in.close();
            }
            this.lastModified = file.lastModified();
            this.json = text.toString();
            finish();
        }

        /**
         * Decodes the loaded JSON; null when nothing was loaded or it isn't a playlist.
         */
        public Playlist read(Context context) throws IOException {
            if (this.json == null || isCancelled()) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(this.json);
                Playlist result = new Playlist();
                String[] values = new String[DETAILS.length];
                for (int i = 0; i < DETAILS.length; i++) {
                    values[i] = object.optString(DETAILS[i]);
                }
                result.setDetails(values);
                result.loadMode = PlaylistLoadMode.valueOf(object.getString("loadMode"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                JSONArray tracks = object.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    result.add(AudioItem.fromJson(tracks.getJSONObject(i)));
                }
                result.setCurrentIndex(object.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try {
                JSONObject object = new JSONObject();
                String[] values = this.playlist.details();
                for (int i = 0; i < DETAILS.length; i++) {
                    object.put(DETAILS[i], values[i]);
                }
                object.put("loadMode", this.playlist.loadMode.name()).put("repeatMode", this.playlist.repeatMode.name())
                        .put("shuffleMode", this.playlist.shuffleMode.name()).put("currentIndex", this.playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    tracks.put(item.toJson());
                }
                object.put("tracks", tracks);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            }
            finish();
        }

        private void start() {
            if (this.state == LoaderState.PENDING) {
                this.state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (this.state == LoaderState.RUNNING) {
                this.state = LoaderState.DONE;
            }
        }

        private void fail() {
            if (this.state != LoaderState.CANCELLED) {
                this.state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }
    }

    void setDetails(String[] values) {
        this.id = values[0];
        this.name = values[1];
        this.folder = values[2];
        this.title = values[3];
        this.description = values[4];
        this.author = values[5];
        this.category = values[6];
        this.language = values[7];
        this.coverImage = values[8];
        this.version = values[9];
        this.systemIdentifier = values[10];
        this.audioGroups = values[11];
        this.options = values[12];
        this.trackType = values[13];
        this.files = values[14];
    }
}
