/*
 * Connects an audio player screen to Audioplayer_1617872739_7ab35a8255_PlaylistManager and to its
 * own array resources, and builds the callbacks that fill the track info dialog. The constructor
 * passes the manager class and the ids of the files, titles, descriptions and track types arrays
 * up to AudioplayerActivity. Loading and storing the playlist go through static methods of the
 * manager, so the playlist is kept there rather than in this object. The nested callbacks hold the
 * activity and write its info fields directly; the timeout only removes dialog 3 and shows a
 * toast.
 */
package com.MiveNix.myapp;

import android.content.Intent;
import android.widget.Toast;

/** An audio player: its tracks come from Audioplayer_1617872739_7ab35a8255_PlaylistManager. */
public class Audioplayer_1617872739_7ab35a8255 extends AudioplayerActivity {

    public Audioplayer_1617872739_7ab35a8255() {
        super(Audioplayer_1617872739_7ab35a8255_PlaylistManager.class,
                R.array.Audioplayer_1617872739_7ab35a8255_files,
                R.array.Audioplayer_1617872739_7ab35a8255_titles,
                R.array.Audioplayer_1617872739_7ab35a8255_descriptions,
                R.array.Audioplayer_1617872739_7ab35a8255_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The filename is passed through unchanged; the manager builds the intent with this
        // activity as its context.
        return Audioplayer_1617872739_7ab35a8255_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1617872739_7ab35a8255_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Reads the manager's static loaded playlist, the same slot that setCurrentPlaylist below
        // writes, so the value outlives any one activity instance.
        return Audioplayer_1617872739_7ab35a8255_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1617872739_7ab35a8255_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        // Every call makes a new listener bound to this activity and the given item; none is
        // reused.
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

    // Receives the result of a track info lookup for one audio item.
    static final class ItemTrackLoadListener implements TrackInfoLoader.TrackLoadListener {
        final Audioplayer_1617872739_7ab35a8255 activity;
        final AudioItem item;

        ItemTrackLoadListener(Audioplayer_1617872739_7ab35a8255 activity,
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
            // Only these two codes store the message; any other error code leaves loadErrorMessage
            // as it was and does nothing else.
            if (code == -3 || code == TrackInfoLoader.ERROR_NOT_FOUND) {
                activity.loadErrorMessage = message;
            }
        }
    }

    // Fills the track info fields from the fetched details and shows dialog 2.
    static final class ItemTrackDetailsListener implements TrackDetailsListener {
        final Audioplayer_1617872739_7ab35a8255 activity;
        final AudioItem item;

        ItemTrackDetailsListener(Audioplayer_1617872739_7ab35a8255 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            activity.removeDialog(3);
            activity.cancelTrackInfoTimeout();
            activity.infoTitle = item.title;
            // With null details, artist, album and year become empty strings rather than null;
            // title and location always come from the item.
            if (details != null) {
                activity.infoArtist = details.artist;
                activity.infoAlbum = details.album;
                activity.infoYear = details.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // The comment is cleared in both branches and never taken from the details.
            activity.infoComment = "";
            activity.infoLocation = item.location;
            activity.updateTrackInfo();
            // Set only after updateTrackInfo has run with the new fields, and before dialog 2 is
            // shown.
            activity.trackInfoReady = true;
            activity.hideTrackInfoProgress();
            activity.showDialog(2);
        }
    }

    // Shows dialog 2 with only the audio item's own title and location.
    static final class TrackInfoWithoutDetails implements Runnable {
        final Audioplayer_1617872739_7ab35a8255 activity;
        final AudioItem item;

        TrackInfoWithoutDetails(Audioplayer_1617872739_7ab35a8255 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.cancelTrackInfoTimeout();
            // Same result as onTrackDetails given null details, except that hideTrackInfoProgress
            // runs before the fields are filled instead of after.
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

    // Closes dialog 3 and reports that the track info could not be fetched.
    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1617872739_7ab35a8255 activity;

        TrackInfoTimeout(Audioplayer_1617872739_7ab35a8255 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Unlike the two callbacks above, this neither calls cancelTrackInfoTimeout nor sets
            // trackInfoReady; it removes dialog 3 and shows a long toast.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
