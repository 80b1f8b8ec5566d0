package com.MiveNix.myapp;

import android.widget.Toast;

// Closes dialog 3 and reports that the track info could not be fetched.
final class Audioplayer_1617872739_7ab35a8255$19 implements Runnable {
    final Audioplayer_1617872739_7ab35a8255 activity;

    Audioplayer_1617872739_7ab35a8255$19(Audioplayer_1617872739_7ab35a8255 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Leaves the info fields and trackInfoReady unchanged. It only closes dialog 3 and shows
        // the message.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
