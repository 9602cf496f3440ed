/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.obmeren.twicebdz;

import android.widget.Toast;

final class Audio378165$19
	implements Runnable
{
	final Audio378165 owner;

	Audio378165$19(Audio378165 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
