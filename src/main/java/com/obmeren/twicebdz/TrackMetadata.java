package com.obmeren.twicebdz;

/**
 * What a track-info lookup found: for a live stream the SHOUTcast status line (listeners, status,
 * bitrate, song title), for a file its tags in the same shape.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** 0 when the stream is offline, anything else when it is on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String streamTitle;

    TrackMetadata(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The one empty result; compared by identity where no metadata is meant.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return this.streamTitle;
    }

    /**
     * Reads a SHOUTcast 7.html body: "current,status,peak,max,unique,bitrate,song title" inside
     * the html and body tags. Null when the body isn't such a line.
     */
    static TrackMetadata parseStatusLine(String html) {
        String body = html.replaceAll("(?is)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
