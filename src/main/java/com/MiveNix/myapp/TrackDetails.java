package com.MiveNix.myapp;

/** A track's tags, as the track-info dialog shows them. */
class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
