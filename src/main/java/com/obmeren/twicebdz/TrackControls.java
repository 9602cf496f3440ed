package com.obmeren.twicebdz;

import android.media.MediaPlayer;

/**
 * The transport controls of the prepared track. A live stream can't be sought.
 */
public class TrackControls {
	public enum Action {
		SEEK_TO
	}

	private final MediaPlayer player;
	private final boolean liveStream;

	TrackControls(MediaPlayer player, boolean liveStream) {
		this.player = player;
		this.liveStream = liveStream;
	}

	public boolean supports(Action action) {
		return !this.liveStream;
	}

	public void seekTo(int milliseconds) {
		if (supports(Action.SEEK_TO)) {
			this.player.seekTo(milliseconds);
		}
	}
}
