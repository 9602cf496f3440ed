/*
 * Runs soundboard playback as a service on top of AudioService. Start intents reach
 * onStartCommand, which sends each known action string to the matching playback method and ignores
 * the rest. Audio focus goes through audioFocus, and focusState records whether it is held, so
 * focus is requested or given up only on a real change. From Android O on, one cached
 * AudioFocusRequest is used; older versions use the music stream.
 */
package com.obmeren.twicebdz;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	protected AudioFocusRequest focusRequest = null;
	
	@Override
	final AudioFocusRequest getFocusRequest() {
		// The request is built once and cached, so requestFocus and abandonFocus pass the same
		// object.
		if (this.focusRequest == null)
			this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(this.getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(this.audioFocus)
					.build();
		return this.focusRequest;
	}
	
	@Override
	final void abandonFocus () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This only runs while focus is Requested. It goes back to Idle only if the abandon
			// succeeds, so a failed attempt can be tried again later.
			if (this.focusState == FocusState.Requested && this.audioFocus != null && this.audioFocus.abandonFocus(this.getFocusRequest()))
				this.focusState = FocusState.Idle;
		} else {
			if (this.focusState == FocusState.Requested && this.audioFocus != null && this.audioFocus.abandonFocus())
				this.focusState = FocusState.Idle;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The notification reads as the title followed by the playing string in brackets, for
		// example "Title (playing)".
		this.setState(PlaybackState.Playing);
		this.setNotificationText(this.getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		this.updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing, and the service still returns START_NOT_STICKY.
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.example.twicebdz.soundboard.action.PLAY".equals(action)) {
				this.play(intent);
			} else if ("com.example.twicebdz.soundboard.action.PAUSE".equals(action)) {
				this.pause(true);
			} else if ("com.example.twicebdz.soundboard.action.SKIP".equals(action)) {
				this.skip();
			} else if ("com.example.twicebdz.soundboard.action.STOP".equals(action)) {
				this.stop();
			} else if ("com.example.twicebdz.soundboard.action.REWIND".equals(action)) {
				this.rewind();
			} else if ("com.example.twicebdz.soundboard.action.URL".equals(action)) {
				this.loadUrl(intent);
			} else if ("com.example.twicebdz.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				this.pauseIfPlaying();
			} else if ("com.example.twicebdz.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				this.playIfPaused(intent);
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it until a
		// new start command arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	final int getNotificationId () {
		return 1;
	}
	
	@Override
	final int getChannelId () {
		return 2;
	}
	
	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This is skipped while focus is already held. The state changes only when the request
			// succeeds.
			if (this.focusState != FocusState.Requested && this.audioFocus != null && this.audioFocus.requestFocus(this.getFocusRequest())) {
				this.focusState = FocusState.Requested;
			}
		} else {
			// Before O, focus is requested for the music stream, with no request object.
			if (this.focusState != FocusState.Requested && this.audioFocus != null && this.audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
				this.focusState = FocusState.Requested;
			}
		}
	}
	
	/**
	 * These strings match the ones in onStartCommand, so intents built from them are sent back to
	 * the right method.
	 */
	@Override
	public final String getPlayAction () {
		return "com.example.twicebdz.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction () {
		return "com.example.twicebdz.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction () {
		return "com.example.twicebdz.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction () {
		return "com.example.twicebdz.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction () {
		return "com.example.twicebdz.soundboard.action.REWIND";
	}
	
	@Override
	final void play(Intent intent) {
		// Playing again while already playing restarts the sound from the beginning
		if (this.playbackState == PlaybackState.Playing) {
			// The rewind happens only when controls exist and support SEEK_TO. Otherwise
			// super.play runs without seeking.
			if (this.controls != null && this.controls.supports(TrackControls.Action.SEEK_TO)) {
				this.controls.seekTo(0);
			}
		}
		
		super.play(intent);
	}
	
	/**
	 * Each of these playback hooks does nothing in this service.
	 */
	@Override
	protected final void onPlayStarted() {}
	
	@Override
	protected final void onPlayStopped() {}
	
	@Override
	protected final void onPlayEnded() {}
	
	@Override
	protected final void onTrackProgress(String trackId, long position) {}
	
	@Override
	protected final void onSourceChanged(String sourceUri) {}

	@Override
	protected final void onFocusLost() {}
}
