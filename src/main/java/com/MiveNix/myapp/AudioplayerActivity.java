/*
 * Shows a player's tracks and their details. onCreate registers for the manager's playlist
 * broadcasts, then asks the manager to load the saved playlist. If none is saved, the receiver
 * starts an EXPAND from the four arrays; both LOADED and EXPANDED fill the list with titles from
 * the subclass's current playlist. Tapping a track shows dialog 3, posts a timeout and starts
 * TrackInfoLoader. The subclass's listeners then call handleTrackInfo, fill the info fields and
 * show dialog 2, cancelling the timeout first.
 */
package com.MiveNix.myapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the two audio players share: the list of their playlist's tracks, which the player's own
 * PlaylistManager loads, or expands from the player's four arrays, and the track-info dialogs
 * (2: the info, 3: progress). Each player names its manager, its arrays and its $16 to $19.
 */
abstract class AudioplayerActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Fifteen seconds after a tap, the timeout runs unless a result path has already called
     * cancelTrackInfoTimeout.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;
    /**
     * For example, EXTRA + "FILENAME" gives the key
     * "com.MiveNix.myapp.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = "com.MiveNix.myapp.PlaylistManager.extra.";

    /** The fields that dialog 2 shows; trackInfoReady says that they are there. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean trackInfoReady;
    String loadErrorMessage;

    /**
     * The service class that the EXPAND intent is sent to.
     */
    private final Class<?> playlistManager;
    /**
     * Indexes 0 to 3 are read as files, titles, descriptions and track types, so at least four ids
     * must be passed.
     */
    private final int[] templateArrays;
    /**
     * Bound to the main looper, so the timeout always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The wrapped timeout last posted, kept so it can be removed. It stays set after it runs;
     * removing an already-run callback does nothing.
     */
    private Runnable trackInfoTimeout;
    /**
     * onItemClick indexes this by list position, so it must stay in the same order as the
     * adapter's titles.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    private ListView trackList;
    private View trackInfoProgress;
    private View trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, LOADED or EXPANDED, is taken to mean the subclass now holds a
            // playlist.
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // Nothing saved yet: the player's own tracks, saved for the next start.
                setCurrentPlaylist(new Playlist.PlaylistBuilder(getPlaylistFilename(),
                        String.valueOf(getTitle())).build());
                // SAVE_AFTER_EXPANDING and the same file name mean the next start finds a saved
                // playlist. This expansion's EXPANDED broadcast comes back to this receiver.
                startService(new Intent(getActionPrefix() + "action.EXPAND", null, context,
                        playlistManager)
                        .putExtra(EXTRA + "FILES_RES_ID", templateArrays[0])
                        .putExtra(EXTRA + "TITLES_RES_ID", templateArrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", templateArrays[2])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", templateArrays[3])
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA + "FILENAME", getPlaylistFilename()));
                // The list stays empty until the EXPANDED broadcast arrives.
                return;
            }
            tracks = getCurrentPlaylist().tracks;
            List<String> titles = new ArrayList<>();
            for (AudioItem track : tracks) {
                titles.add(track.title);
            }
            // Titles are added in track order, so a list position maps straight to tracks.
            trackList.setAdapter(new ArrayAdapter<>(AudioplayerActivity.this,
                    android.R.layout.simple_list_item_1, titles));
        }
    };

    /** templateArrays: the player's files, titles, descriptions and track types. */
    AudioplayerActivity(Class<?> playlistManager, int... templateArrays) {
        this.playlistManager = playlistManager;
        this.templateArrays = templateArrays;
    }

    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** $16 */
    abstract TrackInfoLoader.TrackLoadListener createTrackLoadListener(AudioItem item);

    /** $17 */
    abstract TrackDetailsListener createTrackDetailsListener(AudioItem item);

    /** $18 */
    abstract Runnable createTrackInfoWithoutDetails(AudioItem item);

    /** $19 */
    abstract Runnable createTrackInfoTimeout();

    /**
     * For Audioplayer_1617872739_7ab35a8255 the file is named "Audioplayer_1617872739_7ab35a8255",
     * so each player has its own file.
     */
    String getPlaylistFilename() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        trackInfoProgress = findViewById(R.id.track_info_progress);
        trackList.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Registered before the load starts, so a broadcast sent soon after startService is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A pending timeout is removed so it cannot run against the destroyed activity.
        cancelTrackInfoTimeout();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        showDialog(3);
        trackInfoProgress.setVisibility(View.VISIBLE);
        // Only one timeout may be pending: a second tap drops the first tap's timeout before
        // posting its own.
        cancelTrackInfoTimeout();
        // the timeout also ends the progress that the tap showed
        final Runnable timeout = createTrackInfoTimeout();
        trackInfoTimeout = () -> {
            hideTrackInfoProgress();
            timeout.run();
        };
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Started after the timeout is posted, so even a listener called back at once can cancel
        // it.
        TrackInfoLoader.load(item, createTrackLoadListener(item));
    }

    /** The loaded track: its tags are read off the main thread, then shown by $17; else $18. */
    void handleTrackInfo(AudioItem item, final LoadResult loadResult) {
        // With no readable tags, the fallback runs at once on the calling thread.
        if (!loadResult.tagsReadable) {
            createTrackInfoWithoutDetails(item).run();
            return;
        }
        final TrackDetailsListener listener = createTrackDetailsListener(item);
        // The retriever may read from the network for http sources, so it runs off the main
        // thread. The result is posted back because the listener touches dialogs and views.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final TrackDetails details = readTrackDetails(loadResult.location);
            runOnUiThread(() -> listener.onTrackDetails(details));
        });
    }

    /** The track's tags, or null where they can't be read. */
    private static TrackDetails readTrackDetails(String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs are given with an empty header map; any other location is passed as a path.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return new TrackDetails(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // Any unreadable source gives null, which the details listener turns into empty
            // artist, album and year.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void cancelTrackInfoTimeout() {
        // Null before the first tap.
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
        }
    }

    void hideTrackInfoProgress() {
        trackInfoProgress.setVisibility(View.GONE);
    }

    /** Puts the info fields into dialog 2, once it exists; onCreateDialog does it before. */
    void updateTrackInfo() {
        // Null until dialog 2 is first created. onCreateDialog fills the view itself when
        // trackInfoReady is set.
        if (trackInfoView == null) {
            return;
        }
        setInfoText(R.id.track_info_title, R.string.track_info_title, infoTitle);
        setInfoText(R.id.track_info_artist, R.string.track_info_artist, infoArtist);
        setInfoText(R.id.track_info_album, R.string.track_info_album, infoAlbum);
        setInfoText(R.id.track_info_year, R.string.track_info_year, infoYear);
        setInfoText(R.id.track_info_comment, R.string.track_info_comment, infoComment);
        setInfoText(R.id.track_info_location, R.string.track_info_location, infoLocation);
    }

    private void setInfoText(int viewId, int formatId, String value) {
        // A tag that the track lacks is shown empty.
        ((TextView) trackInfoView.findViewById(viewId))
                .setText(getString(formatId, value != null ? value : ""));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id once and reuses it afterwards; removeDialog(3) makes the next
        // tap build a fresh progress dialog.
        if (id == 2) {
            trackInfoView = getLayoutInflater().inflate(R.layout.audioplayer_track_info, null);
            // On the first show, the listener's updateTrackInfo call returns early and
            // trackInfoReady is set after it. The following showDialog(2) reaches this line and
            // fills the fields.
            if (trackInfoReady) {
                updateTrackInfo();
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // Ids other than 2 and 3 go to the platform default.
        return super.onCreateDialog(id);
    }
}
