package com.MiveNix.myapp;

import android.content.Intent;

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
        return Audioplayer_1617872739_913ec4923c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1617872739_913ec4923c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1617872739_913ec4923c$16(this, item);
    }

    @Override
    TrackDetailsListener createTrackDetailsListener(AudioItem item) {
        return new Audioplayer_1617872739_913ec4923c$17(this, item);
    }

    @Override
    Runnable createTrackInfoWithoutDetails(AudioItem item) {
        return new Audioplayer_1617872739_913ec4923c$18(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout() {
        return new Audioplayer_1617872739_913ec4923c$19(this);
    }
}
