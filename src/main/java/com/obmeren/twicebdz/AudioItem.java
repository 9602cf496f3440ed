package com.obmeren.twicebdz;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a sound in the app's assets, a file at a URL or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types the screens' track_types arrays name. PLAYLIST is a URL of an M3U or PLS list
     * whose entries are added in its place when the playlist is expanded.
     */
    public enum Type {
        ASSET, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track_types entry ("asset", "url", "stream", "playlist"); anything else is a URL.
         */
        static Type parse(String name) {
            if ("asset".equalsIgnoreCase(name)) {
                return ASSET;
            } else if ("stream".equalsIgnoreCase(name) || "live".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            } else if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", Type.URL, "", "");

    public final String uri;
    public final Type type;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";

    public AudioItem(String uri, Type type, String title, String description) {
        this.uri = uri != null ? uri : "";
        this.type = type;
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
    }

    /**
     * The one empty item, compared by identity where "no track" is meant.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    public boolean hasUrl() {
        return !isAsset() && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    /**
     * A remote file that can be kept in the audio cache; assets and live streams cannot.
     */
    public boolean isDownloadable() {
        return hasUrl() && this.type == Type.URL;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && this.type == other.type && this.uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", this.uri).put("type", this.type.name()).put("title", this.title)
                .put("description", this.description).put("artist", this.artist).put("album", this.album)
                .put("genre", this.genre).put("year", this.year);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.getString("uri"), Type.valueOf(json.getString("type")),
                json.optString("title"), json.optString("description"));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.genre = json.optString("genre");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(this.title) ? this.uri : this.title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.type.name());
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.genre);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), Type.valueOf(in.readString()), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
