/*
 * Connects an audio player screen to Audioplayer_1617872739_913ec4923c_PlaylistManager and to its
 * own files, titles, descriptions and track types array resources, whose ids and manager class the
 * constructor passes to AudioplayerActivity. Playlist loading, the action prefix and the playlist
 * itself are reached through static methods of that manager, so the playlist is held there, not in
 * the activity. Each factory method returns a fresh callback holding this activity and, where
 * given, one audio item. The callbacks write the activity's info fields, run updateTrackInfo, mark
 * trackInfoReady and show dialog 2, while the timeout only removes dialog 3 and shows a toast.
 */
package com.MiveNix.myapp;

import android.content.Intent;
import android.widget.Toast;

/** An audio player: its tracks come from Audioplayer_1617872739_913ec4923c_PlaylistManager. */
public class Audioplayer_1617872739_913ec4923c extends AudioplayerActivity {

    public Audioplayer_1617872739_913ec4923c() {
        super(Audioplayer_1617872739_913ec4923c_PlaylistManager.class,
                R.array.Audioplayer_1617872739_913ec4923c_files,
                R.array.Audioplayer_1617872739_913ec4923c_titles,
                R.array.Audioplayer_1617872739_913ec4923c_descriptions,
                R.array.Audioplayer_1617872739_913ec4923c_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1617872739_913ec4923c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1617872739_913ec4923c_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Reads, and setCurrentPlaylist below writes, the manager's static current playlist
        // through getCurrentPlaylist and setCurrentPlaylist.
        return Audioplayer_1617872739_913ec4923c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1617872739_913ec4923c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        // A fresh instance on each call; nothing here caches or reuses a callback.
        return new ItemTrackLoadListener(this, item);
    }

    @Override
    TrackDetailsListener createTrackDetailsListener(AudioItem item) {
        return new ItemTrackDetailsListener(this, item);
    }

    @Override
    Runnable createTrackInfoWithoutDetails(AudioItem item) {
        return new TrackInfoWithoutDetails(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout() {
        return new TrackInfoTimeout(this);
    }

    /**
     * Listener for loading the track of an audio item.
     */
    static final class ItemTrackLoadListener implements TrackInfoLoader.TrackLoadListener {
        final Audioplayer_1617872739_913ec4923c owner;
        final AudioItem audioItem;
        /**
         * Keeps strong references to the owner and the item for as long as the loader holds this
         * listener.
         */
        ItemTrackLoadListener(Audioplayer_1617872739_913ec4923c owner,AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        /**
         * Track loaded.
         */
        @Override
        public final void onTrackLoaded(LoadResult loadResult) {
            // The item given at creation is passed back with the result, so the result is paired
            // with the item this listener was made for.
            owner.handleTrackInfo(audioItem,loadResult);
        }

        /**
         * Handle a problem loading.
         */
        @Override
        public final void onLoadError(String errorMessage, int errorCode) {
            // Keep the message only for these two error codes:
            if (errorCode == -3
                || errorCode == TrackInfoLoader.ERROR_NOT_FOUND) {
                // Any other code is ignored, leaving the previous loadErrorMessage in place.
                owner.loadErrorMessage = errorMessage;
            }
        }
    }

    /**
     * Shows the info dialog with the received track info.
     */
    static final class ItemTrackDetailsListener implements TrackDetailsListener {
        final Audioplayer_1617872739_913ec4923c owner;
        final AudioItem audioItem;
        ItemTrackDetailsListener(Audioplayer_1617872739_913ec4923c owner, AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        /**
         * Track info callback.
         */
        @Override
        public final void onTrackDetails(TrackDetails trackInfo) {
            // Clears dialog 3 and calls cancelTrackInfoTimeout before touching any field, then
            // fills all six info fields, and only after updateTrackInfo marks trackInfoReady and
            // shows dialog 2.
            owner.removeDialog(3);
            owner.cancelTrackInfoTimeout();
            owner.infoTitle = audioItem.title;
            // Null details give empty artist, album and year, never null; the comment is empty
            // either way.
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
            owner.trackInfoReady = true;
            owner.hideTrackInfoProgress();
            owner.showDialog(2);
        }
    }

    /**
     * Shows the info dialog without track info.
     */
    static final class TrackInfoWithoutDetails implements Runnable {
        final Audioplayer_1617872739_913ec4923c owner;
        final AudioItem audioItem;
        TrackInfoWithoutDetails(Audioplayer_1617872739_913ec4923c owner, AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }
        @Override
        public final void run() {
            // Matches the null-details path of onTrackDetails, but hides the progress before
            // filling the fields rather than after.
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
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }

    /**
     * Inform user we could not get info about the loaded audio.
     */
    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1617872739_913ec4923c owner;
        TrackInfoTimeout(Audioplayer_1617872739_913ec4923c owner) {
            this.owner = owner;
        }
        @Override
        public final void run() {
            // Only dialog 3 is removed here; cancelTrackInfoTimeout, the info fields and
            // trackInfoReady are left as they were.
            owner.removeDialog(3);
            Toast.makeText(
                    owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
