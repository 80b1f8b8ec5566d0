package com.MiveNix.myapp;

// Fills the track info fields from the fetched details and shows dialog 2.
final class Audioplayer_1617872739_7ab35a8255$17 implements TrackDetailsListener {
    final Audioplayer_1617872739_7ab35a8255 activity;
    final AudioItem item;

    Audioplayer_1617872739_7ab35a8255$17(Audioplayer_1617872739_7ab35a8255 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 and the timeout are cleared first so the timeout path cannot also run after
        // details arrive.
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.infoTitle = item.title;
        // Null details give empty strings, never nulls, in the artist, album and year fields.
        if (details != null) {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoYear = details.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.updateTrackInfo();
        // Set only after updateTrackInfo, just before dialog 2 is shown.
        activity.trackInfoReady = true;
        activity.hideTrackInfoProgress();
        activity.showDialog(2);
    }
}
