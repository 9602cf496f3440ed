/*
 * Removes dialog 3 from Audio378094 and shows the unable_to_get_track_info string as a long toast.
 */
package com.obmeren.twicebdz;

import android.widget.Toast;

final class Audio378094$19 implements Runnable {
    final Audio378094 audio;
    Audio378094$19(Audio378094 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
