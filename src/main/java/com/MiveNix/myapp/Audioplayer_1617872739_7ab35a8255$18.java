package com.MiveNix.myapp;

// Shows dialog 2 with only the audio item's own title and location.
final class Audioplayer_1617872739_7ab35a8255$18 implements Runnable {
    final Audioplayer_1617872739_7ab35a8255 activity;
    final AudioItem item;

    Audioplayer_1617872739_7ab35a8255$18(Audioplayer_1617872739_7ab35a8255 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback used without details. It leaves the same field values as the null-details path,
        // but hides the progress before filling them.
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.hideTrackInfoProgress();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
