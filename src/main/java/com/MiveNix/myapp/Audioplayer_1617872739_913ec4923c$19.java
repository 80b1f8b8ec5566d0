package com.MiveNix.myapp;

import android.widget.Toast;

/**
 * Inform user we could not get info about the loaded audio.
 */
final class Audioplayer_1617872739_913ec4923c$19 implements Runnable {
    final Audioplayer_1617872739_913ec4923c owner;
    Audioplayer_1617872739_913ec4923c$19(Audioplayer_1617872739_913ec4923c owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is already removed, so the message appears with no dialog left open.
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
