package com.MiveNix.myapp;

// Receives the result of a track info lookup for one audio item.
final class Audioplayer_1617872739_7ab35a8255$16 implements TrackInfoLoader.TrackLoadListener {
    final Audioplayer_1617872739_7ab35a8255 activity;
    final AudioItem item;

    Audioplayer_1617872739_7ab35a8255$16(Audioplayer_1617872739_7ab35a8255 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadResult info) {
        activity.handleTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only codes -3 and -1 store the message. Any other error code is ignored without clearing
        // the previous message.
        if (code == -3 || code == -1) {
            activity.loadErrorMessage = message;
        }
    }
}
