package com.MiveNix.myapp;

/**
 * Listener for loading the track of an audio item.
 */
final class Audioplayer_1617872739_913ec4923c$16 implements TrackInfoLoader.TrackLoadListener {
    final Audioplayer_1617872739_913ec4923c owner;
    final AudioItem audioItem;
    Audioplayer_1617872739_913ec4923c$16(Audioplayer_1617872739_913ec4923c owner,AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    /**
     * Track loaded.
     */
    @Override
    public final void onTrackLoaded(LoadResult loadResult) {
        // Passes the result to the owner together with the item this listener was created for.
        owner.handleTrackInfo(audioItem,loadResult);
    }
    
    /**
     * Handle a problem loading.
     */
    @Override
    public final void onLoadError(String errorMessage, int playMode) {
        // Keep the message only for these two error codes:
        if (playMode == -3
            || playMode == -1) {
            // Any other code leaves the previous loadErrorMessage unchanged.
            owner.loadErrorMessage = errorMessage;
        }
    }
}
