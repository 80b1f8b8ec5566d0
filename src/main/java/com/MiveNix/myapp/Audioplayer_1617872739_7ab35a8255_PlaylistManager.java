/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A load reads a stored playlist,
 * may reject it as stale, and keeps it in a static slot. An expand builds a new playlist from that
 * slot's settings plus resource string arrays and can save it. A save writes the slot's playlist
 * to a file. Each stage records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll progress through the static helpers, while
 * cancellation arrives through onStartCommand and is seen by the worker through volatile fields.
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

/** A service that loads, expands and saves the audio playlist
 *  and reports the results through local broadcasts.
 */
public class Audioplayer_1617872739_7ab35a8255_PlaylistManager extends IntentService {
    
    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so it
     * does not wait behind queued work.
     */
    final static String ACTION_LOAD   =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.action.LOAD";
    final static String ACTION_SAVE   =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.action.SAVE";
    final static String ACTION_EXPAND =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.action.EXPAND";
    final static String ACTION_CANCEL =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent when work ends; NOT_LOADED and ERROR carry the current status
     * name under EXTRA_STATUS so a receiver can tell why.
     */
    final static String BROADCAST_PLAYLIST_LOADED      =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED  =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED    =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED       =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR =
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private final static String PLAYLIST_MANAGER_PREFS = 
            "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager";
    
    private final static String EXTRA_FILENAME = 
        "com.MiveNix.myapp.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID =
        "com.MiveNix.myapp.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = 
        "com.MiveNix.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = 
        "com.MiveNix.myapp.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = 
        "com.MiveNix.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.MiveNix.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.MiveNix.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS =
        "com.MiveNix.myapp.PlaylistManager.extra.STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.MiveNix.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    final static String STATUS = "STATUS";  // name of status SharedPref
    
    /**
     * Written by a CANCEL intent on the main thread and read by the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set, read by onDestroy and by the broadcasts; setStatus
     * keeps it and the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy, which run on the main thread, can stop the
     * store or builder the worker thread is using.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives a single service instance and is shared with other classes
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Creates the service with the name of its worker thread.
     */
    public Audioplayer_1617872739_7ab35a8255_PlaylistManager() {
        super("Audioplayer_1617872739_7ab35a8255_PlaylistManager");
    }

    /** Helper factory to create a "load" intent
     * @param context
     * @param filename
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename){
        // The intent names this class explicitly, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1617872739_7ab35a8255_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Age is 0 -> always load:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * 
     * @param filename
     * @param maxAgeMillisecs
     * @return a Playlist
     * <p>
     * A playlist will only be returned if the read is successful and,
     * when a max age is set, the stored playlist is not older than that.
     * Otherwise a null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        // A fresh store replaces the field on every call, so a later cancel reaches the store
        // doing the current read.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) return null;
        try {
            // Time is taken before reading, so the duration of the read itself is not counted in
            // the age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancel returns null without changing status; onHandleIntent then sees the cancel
            // and records CANCELLED_LOADING.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;    // loading was cancelled or failed
            }
            // If a max age is set, only use playlist if it is younger than specified:
            long age = now - playlistStore.savedTimeMillis;
            // Example: with the one-day limit of 86400000 ms and a file saved two days ago, age is
            // 172800000, above the limit, so the result is STALE. A negative age, from a save time
            // later than now, is treated as stale too.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;    // playlist is too old
            }
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before this method returns; onHandleIntent then stores the
            // playlist in the static slot and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /** Gets the current status of the Playlist Manager
     * @return status  (see enum PlaylistStatus)
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status_result = PlaylistStatus.UNKNOWN;
        // Reads the persisted copy rather than the instance field, so any component with a context
        // can query it without reaching the service; with no stored value the result is UNKNOWN.
        SharedPreferences sp_get = wrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS,
                MODE_PRIVATE);
        if (sp_get != null && sp_get.contains(STATUS)) { 
            status_result = 
                PlaylistStatus.valueOf(sp_get.getString(
                        STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status_result;
    }    

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ string above, so a receiver can
     * match all of them by prefix; the EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix(){
        return "com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255.PlaylistManager.";
    }
    
    /** Stores a PlaylistStatus in the shared preferences
     * @param statusName  key to store it under
     * @param status  (see enum PlaylistStatus)
     */
    private void putStatus(String statusName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS,
                MODE_PRIVATE);
        if (sp == null) return;                    
        SharedPreferences.Editor spe = sp.edit();
        if (spe == null) return;
        spe.putString(statusName, status.name());
        // commit writes synchronously, so a getStatus call made after this returns already sees
        // the new value.
        spe.commit();
    }    

    /**
     * These helpers read only the persisted status, so they reflect the last stage recorded, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper){
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (   status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (   status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Every status change goes through here so the field used in broadcasts and the persisted
     * value never differ.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize Android component references:
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Stop a running load unless a save is in progress:
        if (status != PlaylistStatus.SAVING) {  
            if (playlistStore != null
                    && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
            }
        }
        // The builder is cancelled whatever the status, unlike the store above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents queued together are handled one after another, so a
        // load must finish before an expand that relies on its playlist.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only intents not made by createLoadIntent reach this default of 86400000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);  // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns, so a cancel that lands mid-read turns any result
                // into CANCELLED_LOADING with an error broadcast.
                if (cancelled || 
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Loading was cancelled:
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the status
                // sent tells which.
                if (playlist == null) {
                    Intent doneLoading = new Intent();
                    doneLoading.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    doneLoading.addCategory(Intent.CATEGORY_DEFAULT);
                    doneLoading.putExtra(EXTRA_STATUS, status.name());
                    doneLoading.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(doneLoading);
                } else if (playlist != null) {
                    Intent doneLoading = new Intent();
                    doneLoading.setAction(BROADCAST_PLAYLIST_LOADED);
                    doneLoading.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver calling getLoadedPlaylist sees the new
                    // playlist; the broadcast carries only its id and filename.
                    loadedPlaylist = playlist;
                    doneLoading.putExtra(EXTRA_FILENAME, filename);
                    doneLoading.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    localBroadcastManager.sendBroadcast(doneLoading);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // An expand needs a playlist left by a load or set through setLoadedPlaylist;
                // without one it fails at once with ERROR_EXPANDING.
                Playlist oldPlaylist = loadedPlaylist;
                final String oldPlaylistId;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when the extra is absent.
                int files_res_id = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveIt = false;
                // Only an empty filename blocks saving; a null filename still lets the flag
                // through, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(newFilename)) {
                    saveIt = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }
                if (cancelled) {
                    // If we're supposed to have stopped,
                    // don't create a new play list.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null ) {
                        // The new playlist keeps the old id and image and, below, the old offset,
                        // gap, track duration and now-playing message.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                oldPlaylist.imageResId);
                        if (expander != null) {
                            String[] files = 
                                resources.getStringArray(files_res_id);
                            String[] titles =
                                resources.getStringArray(titles_res_id);
                            String[] descriptions =
                                    resources.getStringArray(descriptions_res_id);
                            String[] trackTypes =
                                    resources.getStringArray(track_types_res_id);
                            expander.offset = oldPlaylist.offset;
                            expander.gapDuration = oldPlaylist.gapDuration;
                            expander.trackDuration = oldPlaylist.trackDuration;
                            expander.nowPlayingMessage = oldPlaylist.nowPlayingMessage;
                            // Tracks come from four parallel resource string arrays read above.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A builder cancelled by onStartCommand or onDestroy during addTracks or build is
                // reported as CANCELLED_EXPANDING rather than as a result.
                if (expander != null && expander.isCancelled()) {
                    // Expanding was cancelled:
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                // Order: audio service first, then the static slot and broadcast, then the
                // optional save, so EXPANDED is announced before SAVING or SAVED is recorded.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent doneLoading = new Intent();
                        doneLoading.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        doneLoading.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        doneLoading.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(doneLoading);
                    }
                    if (saveIt) {
                        savePlaylist(playlist, newFilename);
                    }
                } else {
                    // Send an error broadcast:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist sits in the static slot; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)){
                // Cancelling is done in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
        // takes effect while the worker is still busy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Mark as cancelled and stop any running load or expansion:
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
                }
                if (expander != null) expander.cancel();
                // ... then stop now:
                stopSelf();
            }
        }
        // The base class still queues the intent; onHandleIntent then ignores a CANCEL action.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input gives ERROR_SAVING and an error broadcast carrying the filename when
        // there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Send a STATUS_ERROR_SAVING broadcast:
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The store wraps the given playlist; while status is SAVING, onDestroy leaves it running.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) return;
        try {
            // SAVED is recorded and broadcast only if save returns without an IOException.
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            // Send a STATUS_ERROR_SAVING broadcast:
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /** Broadcasts PLAYLIST_SAVED message locally.
     * @param filename
     */
    private void broadcastSaved(String filename) {
        // Carries just the filename; receivers read the playlist itself through getLoadedPlaylist.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    
    /** Broadcasts error(s) that stopped processing.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        // The status name comes from the field, so callers must call setStatus first to send the
        // right reason; filename and id are added only when not null.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
       }
       if (playlistId != null) {
           broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       }
       localBroadcastManager.sendBroadcast(broadcast);
    }
    
    
}
