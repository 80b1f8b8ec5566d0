package com.MiveNix.myapp;

import android.content.Intent;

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
        return Audioplayer_1617872739_7ab35a8255_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1617872739_7ab35a8255_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1617872739_7ab35a8255_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1617872739_7ab35a8255_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1617872739_7ab35a8255$16(this, item);
    }

    @Override
    TrackDetailsListener createTrackDetailsListener(AudioItem item) {
        return new Audioplayer_1617872739_7ab35a8255$17(this, item);
    }

    @Override
    Runnable createTrackInfoWithoutDetails(AudioItem item) {
        return new Audioplayer_1617872739_7ab35a8255$18(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout() {
        return new Audioplayer_1617872739_7ab35a8255$19(this);
    }
}
