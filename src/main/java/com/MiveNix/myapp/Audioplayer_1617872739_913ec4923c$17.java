package com.MiveNix.myapp;

/**
 * Shows the info dialog with the received track info.
 */
final class Audioplayer_1617872739_913ec4923c$17 implements TrackDetailsListener {
    final Audioplayer_1617872739_913ec4923c owner;
    final AudioItem audioItem;
    Audioplayer_1617872739_913ec4923c$17(Audioplayer_1617872739_913ec4923c owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Track info callback.
     */
    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.infoTitle = audioItem.title;
        // A null trackInfo yields empty strings, so the dialog never shows null fields.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = audioItem.location;
        owner.updateTrackInfo();
        // Set only after every info field is filled, before the dialog is shown.
        owner.trackInfoReady = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
    }
}
