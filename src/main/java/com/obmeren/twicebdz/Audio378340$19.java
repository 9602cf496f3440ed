/*
 * Removes dialog 3, then shows a long toast saying that track info could not be fetched.
 */
package com.obmeren.twicebdz;

import android.widget.Toast;

final class Audio378340$19 implements Runnable {
	final Audio378340 outer;

	Audio378340$19(Audio378340 audio) {
		outer = audio;
	}

    @Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
