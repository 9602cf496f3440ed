package com.obmeren.twicebdz;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the screens under Robolectric: the services they bind, and the media a
 * device's decoder would read (every sound lasts two seconds and is ready at once).
 */
final class ScreenHost {
    private ScreenHost() {
    }

    static void hostServices(ServiceHost host) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host.bind(AudioService.class, "com.obmeren.twicebdz.audio.action.START");
        host.bind(AudioCacheService.class, (String) null);
    }
}
