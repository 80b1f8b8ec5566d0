package com.MiveNix.myapp;

/**
 * Shows the info dialog without track info.
 */
final class Audioplayer_1617872739_913ec4923c$18 implements Runnable {
    final Audioplayer_1617872739_913ec4923c owner;
    final AudioItem audioItem;
    Audioplayer_1617872739_913ec4923c$18(Audioplayer_1617872739_913ec4923c owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    @Override
    public final void run() {
        // Same outcome as the null-info case of the track info listener, but the owner helpers run
        // before the fields are set.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.hideTrackInfoProgress();

        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = audioItem.location;
        owner.updateTrackInfo();
        // Set after the fields, so the dialog shows title and location with empty details.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
