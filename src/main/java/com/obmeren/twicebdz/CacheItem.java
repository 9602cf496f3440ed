package com.obmeren.twicebdz;

/**
 * One entry of an AudioCacheMap: the URL it is keyed by, the local file and the download state.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** The cache key, i.e. the URL. */
	public String fileName = "";
	/** The local file. */
	public String filePath = "";
	public CacheState state = CacheState.NONE;
	/** True while the file is downloaded and usable. */
	public boolean available;
	public int progress;
	/** Where playback of the track last stopped, in milliseconds. */
	public int position;

	/**
	 * The one shared entry that stands for a missing one (state NONE, not available); not to be
	 * changed.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
