/*
 * Wraps the system AudioManager for AudioService, with two ways to use focus: with a prepared
 * AudioFocusRequest, or by stream type with this object as the listener. Any loss sets the
 * service's focus state to Idle, notifies it and pauses it.
 */
package com.obmeren.twicebdz;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for AudioService, and pauses it when another app takes the
 * focus. The request methods return true when the system granted or released the focus.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(AudioFocusRequest request) {
		return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Passes this object as the listener, so losses of this focus reach onAudioFocusChange. The
	 * no-argument abandonFocus releases it through the same listener.
	 */
	boolean requestFocus(int streamType) {
		return this.audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Permanent, transient and can-duck losses are all handled alike, with no ducking. Gains
		// and other changes are ignored, so nothing here resumes playback.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			this.service.focusState = AudioService.FocusState.Idle;
			this.service.onFocusLost();
			this.service.pauseIfPlaying();
		}
	}
}
