package com.MiveNix.myapp;

/**
 * The service that plays a player's playlist. Only the calls that the PlaylistManagers make are
 * here: each hands over the playlist to play. No audio is played.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
