package com.MiveNix.myapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Loads an audio item's track off the main thread for its info: checks that its location can be
 * read (an existing file, or an http(s) URL) and answers the listener on the main thread.
 */
class TrackInfoLoader {

    /** The location names nothing that can be read. */
    static final int ERROR_NOT_FOUND = -1;

    interface TrackLoadListener {
        void onTrackLoaded(LoadResult loadResult);

        void onLoadError(String errorMessage, int code);
    }

    static void load(final AudioItem item, final TrackLoadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final String location = item.location;
            if (location != null && (location.startsWith("http://") || location.startsWith("https://")
                    || new File(location).isFile())) {
                // Only audio types carry tags; any other type (a stream, say) is shown without.
                final LoadResult result = new LoadResult(location,
                        item.type != null && item.type.startsWith("audio/"));
                mainHandler.post(() -> listener.onTrackLoaded(result));
            } else {
                mainHandler.post(() -> listener.onLoadError("No audio at " + location,
                        ERROR_NOT_FOUND));
            }
        });
    }
}
