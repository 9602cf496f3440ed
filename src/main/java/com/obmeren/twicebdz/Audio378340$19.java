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
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
