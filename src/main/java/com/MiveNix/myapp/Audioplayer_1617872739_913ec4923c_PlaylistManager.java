/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the intent action. A load reads a stored playlist through a store object and
 * checks its age. An expand builds a new playlist from string-array resources, seeded with the
 * current playlist's metadata, and a save writes the current playlist. A successful load or expand
 * becomes the static current playlist, which later expand and save requests read. Every status
 * change goes to a field and to private shared preferences, so the static query methods can read
 * progress from any context, while a cancel intent is caught in onStartCommand on the main thread
 * so it can reach work already running.
 */
package com.MiveNix.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617872739_913ec4923c_PlaylistManager extends IntentService {
    /**
     * Store used by the latest load or save; volatile because onStartCommand and onDestroy read it
     * on the main thread to request cancellation while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder of the latest expansion, kept so the main thread can cancel it the same way as the
     * store.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives each service instance. It is set by a successful load or expand and
     * by setCurrentPlaylist, and it is read by expand and save. While it is null, an expand ends
     * with ERROR_EXPANDING and a save ends with ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last status set by setStatus; a copy is persisted in preferences, and this field is what
     * error and not-loaded broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared here, so any later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1617872739_913ec4923c_PlaylistManager() {
        super("Audioplayer_1617872739_913ec4923c_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                                   Audioplayer_1617872739_913ec4923c_PlaylistManager.class);
        intent.putExtra(ParamKeys.FILENAME, filename);
        intent.putExtra(ParamKeys.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from file.  Returns null if the file is missing, the saved playlist is
     * older than the given maximum age, loading was cancelled or failed.
     * @param fileName
     * @param maxAgeMilliseconds
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        // initialize loading status
        Playlist playlist = null;
        // A fresh store per load, so a cancel request reaches only the current operation.
        loader = new Playlist.PlaylistStore();

        if (loader != null)
            // load the previously saved playlist
            try  {
                // Taken before loading so that the load's own duration does not count towards the
                // playlist's age.
                long timeBeforeLoad = System.currentTimeMillis();

                // FileNotFoundException leads to NOT_FOUND and any other IOException to
                // ERROR_LOADING, both leaving the result null.
                loader.load(this, fileName);
                // A cancel without failure leaves the status at LOADING here; onHandleIntent then
                // sees the cancelled store and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or error: nothing is returned
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // calculate age of cache
                    long loadedMillis = loader.savedTimeMillis;
                    // Example: saved at 1,000,000 ms and loaded at 1,090,000 ms gives an age of
                    // 90,000; with a max age of 60,000 the playlist is STALE and null is returned.
                    // A negative age, with a save time later than now, is also treated as stale
                    // when a max age is set.
                    long ageInMilliseconds = timeBeforeLoad - loadedMillis;

                    if (maxAgeMilliseconds > 0
                            && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds))
                        // cached playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        // update status
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces the current playlist
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context and
     * after the service is gone; it returns UNKNOWN when nothing was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statePreferences =
                context.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);

        if (statePreferences != null && statePreferences.contains(PREFERENCE_STATUS))
            status = PlaylistStatus.valueOf(statePreferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String soundSet) {
        // A null playlist or a null or empty file name is reported as ERROR_SAVING without
        // touching storage.
        if (playlist == null || soundSet == null || "".equals(soundSet)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(soundSet, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared store field; because the status is SAVING, onDestroy leaves this
        // store running.
        loader = new Playlist.PlaylistStore(playlist);

        if (loader == null)
            return;

        try  {
            // On success the status becomes SAVED and the saved broadcast carries the file name;
            // an IOException gives ERROR_SAVING and an error broadcast.
            loader.save(this, soundSet);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(soundSet);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(soundSet, null);
        }

    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        saveStatusPreference(PREFERENCE_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String soundSet) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ParamKeys.FILENAME, soundSet);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPreference(String name, PlaylistStatus status) {
        SharedPreferences statePreferences =
                getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);

        if (statePreferences != null) {
            SharedPreferences.Editor preferencesEditor = statePreferences.edit();

            if (preferencesEditor != null) {
                // The enum name is stored so readStatus can turn it back with valueOf.
                preferencesEditor.putString(name, status.name());
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String soundSet, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure or cancellation occurred; file name and
        // playlist id are added only when non-null.
        intent.putExtra(ParamKeys.STATUS, status.name());

        if (soundSet != null)
            intent.putExtra(ParamKeys.FILENAME, soundSet);

        if (playlistId != null)
            intent.putExtra(ParamKeys.PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING counts in this check and in both combined checks below, all based on the
        // persisted status.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, since every broadcast method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a running load (but not a save) and a running expansion
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning()
                            || loader.isPending())) {
                loader.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
            }
        }

        // An expansion is cancelled whatever the status, unlike the store above.
        if (expander != null
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistId;

        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String soundSet = intent.getStringExtra(ParamKeys.FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms.
                long maxAgeMilliseconds = intent.getLongExtra(ParamKeys.MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000); // one day

                // load the playlist from file storage
                Playlist playlist;
                // A null or empty file name fails at once with ERROR_LOADING and no store is
                // created.
                if (soundSet != null && !"".equals(soundSet))
                    playlist = loadPlaylist(soundSet, maxAgeMilliseconds);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(soundSet, null);
                    return; // ---
                }

                // Checked after loading, so a cancel during the load wins even if a playlist was
                // read; the expander check also covers a cancelled earlier expansion in this
                // instance.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(soundSet, null);
                    return; // ---
                }

                // Here the status is NOT_FOUND, STALE or ERROR_LOADING, and it is sent along so
                // receivers know why.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(ParamKeys.STATUS, status.name());
                    broadcastIntent.putExtra(ParamKeys.FILENAME, soundSet);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist already
                        // get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(ParamKeys.FILENAME, soundSet);
                        broadcastIntent.putExtra(ParamKeys.PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist initialPlaylist;

                // Expansion starts from the shared current playlist, whose id, name and metadata
                // carry over.
                initialPlaylist = currentPlaylist;
                int templateFilesResourceId;
                int templateTitlesResourceId;
                int templateDescriptionsResourceId;
                int templateTrackTypesResourceId;

                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; // ---
                }

                playlistId = initialPlaylist.id;

                // Each resource id defaults to 0 when its extra is missing.
                templateFilesResourceId = intent.getIntExtra(ParamKeys.FILES_RES_ID, 0);
                templateTitlesResourceId = intent.getIntExtra(ParamKeys.TITLES_RES_ID, 0);
                templateDescriptionsResourceId = intent.getIntExtra(ParamKeys.DESCRIPTIONS_RES_ID, 0);
                templateTrackTypesResourceId = intent.getIntExtra(ParamKeys.TRACK_TYPES_RES_ID, 0);
                String soundSet = intent.getStringExtra(ParamKeys.FILENAME);
                // An empty file name turns saving off; a null name with the flag set still leads
                // to savePlaylist, which reports ERROR_SAVING.
                boolean saveAfter = !"".equals(soundSet)
                        && intent.getBooleanExtra(ParamKeys.SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return; // ---
                } else if (initialPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The tracks come from four parallel string arrays read from resources.
                        expander = new Playlist.PlaylistBuilder(initialPlaylist.id,
                                initialPlaylist.name);
                        if (expander != null) {
                            String[] defaultFileNames =
                                    res.getStringArray(templateFilesResourceId);
                            String[] defaultTitles =
                                    res.getStringArray(templateTitlesResourceId);
                            String[] defaultDescriptions =
                                    res.getStringArray(templateDescriptionsResourceId);
                            String[] defaultTrackTypes =
                                    res.getStringArray(templateTrackTypesResourceId);

                            expander.category = initialPlaylist.category;
                            expander.album = initialPlaylist.album;
                            expander.artist = initialPlaylist.artist;
                            expander.genre = initialPlaylist.genre;
                            playlist = expander.addTracks(defaultFileNames, defaultTitles, defaultDescriptions,
                                    defaultTrackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while building discards the built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return; // ---
                }

                if (playlist != null) {
                    // EXPANDED is set before the shared playlist is replaced; a following save
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(ParamKeys.PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfter) {
                        savePlaylist(playlist, soundSet);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String soundSet = intent.getStringExtra(ParamKeys.FILENAME);
                savePlaylist(playlist, soundSet);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // store and builder again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Common prefix of every action and broadcast name, so they are unique to this service.
     */
    static final String ACTION_PREFIX =
            "com.MiveNix.myapp.Audioplayer_1617872739_913ec4923c.PlaylistManager" + ".";

    // actions for the implicit intent
    public static final String LOAD_ACTION =
            ACTION_PREFIX + "action.LOAD";
    public static final String EXPAND_ACTION =
            ACTION_PREFIX + "action.EXPAND";
    public static final String SAVE_ACTION =
            ACTION_PREFIX + "action.SAVE";
    public static final String CANCEL_ACTION =
            ACTION_PREFIX + "action.CANCEL";

    // responses to broadcast to notify of completed actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // error notifications
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // intent keys for saving additional parameters
    public static final class ParamKeys {
        public static final String FILENAME =
                "com.MiveNix.myapp.PlaylistManager.extra.FILENAME";
        public static final String STATUS =
                "com.MiveNix.myapp.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID =
                "com.MiveNix.myapp.PlaylistManager.extra.PLAYLIST_ID";

        public static final String FILES_RES_ID =
                "com.MiveNix.myapp.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID =
                "com.MiveNix.myapp.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID =
                "com.MiveNix.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID =
                "com.MiveNix.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        // maximum age in milliseconds of a saved playlist,
        // if its age is greater, the status will be set to STALE
        public static final String MAX_AGE_MILLISECS =
                "com.MiveNix.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING =
                "com.MiveNix.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    // shared prefs
    private static final String STATE_PREFERENCES =
            "com.MiveNix.myapp.Audioplayer_1617872739_913ec4923c.PlaylistManager";
    /**
     * Key under which the status enum name is stored in the state preferences.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

}
