package com.obmeren.twicebdz;

import android.widget.Toast;

final class Audio378334$19 implements Runnable
{

    final Audio378334 this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast appears.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio378334$19(Audio378334 audio378334)
    {
        this$0 = audio378334;
    }
}
