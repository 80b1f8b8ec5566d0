package com.MiveNix.myapp;

/** What TrackInfoLoader found for a track: where its audio is read from, and whether it has tags. */
class LoadResult {
    final String location;
    final boolean tagsReadable;

    LoadResult(String location, boolean tagsReadable) {
        this.location = location;
        this.tagsReadable = tagsReadable;
    }
}
