package com.MiveNix.myapp;

/** Receives a track's tags, or null where they could not be read. */
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
