/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.obmeren.twicebdz;

import android.widget.Toast;

final class Audio378334$19 implements Runnable
{

    final Audio378334 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio378334$19(Audio378334 owner)
    {
        this.owner = owner;
    }
}
