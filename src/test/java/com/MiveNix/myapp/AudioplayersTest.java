/*
 * Starts each of the two audio player activities by class name and runs the services they start
 * until none are left. Those services load the player's playlist or expand it from its resource
 * arrays. Tapping a track shows progress dialog 3. For a file with tags, info dialog 2 replaces
 * it, showing title, artist, album, year and location, and the timeout then does nothing. With a
 * saved playlist, a stream shows empty tags, and a missing file keeps dialog 3 until the timeout
 * removes it and shows a toast.
 */
package com.MiveNix.myapp;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts each audio player as the dashboard does, with its PlaylistManager run on its Intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AudioplayerActivity> controller;

    @Before
    public void clearCurrentPlaylists() {
        // The players' playlists are held through static setters, so each test clears both before
        // it starts. Without this, one test would see the playlist left by the test before it.
        Audioplayer_1617872739_7ab35a8255_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1617872739_913ec4923c_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private AudioplayerActivity start(String player) throws Exception {
        // Looks up the player's class by name so one start method serves both players, each cast
        // to AudioplayerActivity.
        Intent intent = new Intent().setClassName(app, "com.MiveNix.myapp." + player);
        controller = Robolectric.buildActivity(
                (Class<AudioplayerActivity>) Class.forName(intent.getComponent().getClassName()),
                intent).setup();
        // Runs each service that the player starts (LOAD, then EXPAND where nothing was saved).
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            // Builds each started service from its component's class name and runs it with start
            // id 1.
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
            // Idles every looper other than the main one first, then the main looper, so results
            // posted back reach the activity. The outer loop ends once no further service has been
            // started.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    /** Lets the loader and the tag reader answer on the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Sleeps 5 ms between checks so work on other threads can post to the main looper, and
        // fails after five seconds.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a track: dialog 3 (progress) shows. */
    private static void tap(AudioplayerActivity activity, int position) {
        ListView list = activity.findViewById(R.id.track_list);
        // The position doubles as the id. The click must open progress dialog 3 at once.
        list.performItemClick(null, position, position);
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /** Dialog 2, once it has taken the place of dialog 3. */
    private static Dialog awaitInfoDialog(AudioplayerActivity activity) throws InterruptedException {
        // Waits for dialog 2 and then requires dialog 3 to be gone, which shows that the info
        // replaced the progress.
        await(() -> shadowOf(activity).getDialogById(2) != null);
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(activity).getDialogById(2);
    }

    private String text(Dialog info, int viewId) {
        return ((TextView) info.findViewById(viewId)).getText().toString();
    }

    private void assertInfo(Dialog info, String title, String artist, String album, String year,
            String location) {
        assertTrue(info.isShowing());
        // Each line is compared with its string resource filled in with the expected value, so the
        // check does not depend on the resource text.
        assertEquals(app.getString(R.string.track_info_title, title), text(info, R.id.track_info_title));
        assertEquals(app.getString(R.string.track_info_artist, artist), text(info, R.id.track_info_artist));
        assertEquals(app.getString(R.string.track_info_album, album), text(info, R.id.track_info_album));
        assertEquals(app.getString(R.string.track_info_year, year), text(info, R.id.track_info_year));
        assertEquals(app.getString(R.string.track_info_location, location),
                text(info, R.id.track_info_location));
    }

    private void showsTrackTags(String player, int filesId, int titlesId) throws Exception {
        AudioplayerActivity activity = start(player);
        // Nothing was saved: the player's own arrays were expanded into its playlist and listed.
        String[] files = app.getResources().getStringArray(filesId);
        String[] titles = app.getResources().getStringArray(titlesId);
        ListView list = activity.findViewById(R.id.track_list);
        // The list shows every title from the player's arrays, because nothing saved was loaded.
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(titles[1], list.getAdapter().getItem(1));
        // Tags are given only for the second file, which is the track tapped below.
        ShadowMediaMetadataRetriever.addMetadata(files[1], METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(files[1], METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(files[1], METADATA_KEY_YEAR, "1999");

        tap(activity, 1);
        assertInfo(awaitInfoDialog(activity), titles[1], "The Artist", "The Album", "1999", files[1]);
        // The timeout was cancelled: no toast after it would have run.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void player7ab35a8255ShowsTrackTags() throws Exception {
        showsTrackTags("Audioplayer_1617872739_7ab35a8255",
                R.array.Audioplayer_1617872739_7ab35a8255_files,
                R.array.Audioplayer_1617872739_7ab35a8255_titles);
    }

    @Test
    public void player913ec4923cShowsTrackTags() throws Exception {
        showsTrackTags("Audioplayer_1617872739_913ec4923c",
                R.array.Audioplayer_1617872739_913ec4923c_files,
                R.array.Audioplayer_1617872739_913ec4923c_titles);
    }

    @Test
    public void player7ab35a8255ShowsNoStreamTagsAndTimesOut() throws Exception {
        streamShowsNoTagsAndMissingTrackTimesOut("Audioplayer_1617872739_7ab35a8255");
    }

    @Test
    public void player913ec4923cShowsNoStreamTagsAndTimesOut() throws Exception {
        streamShowsNoTagsAndMissingTrackTimesOut("Audioplayer_1617872739_913ec4923c");
    }

    private void streamShowsNoTagsAndMissingTrackTimesOut(String player) throws Exception {
        String stream = "https://example.com/live";
        String missing = new java.io.File(app.getFilesDir(), "missing.mp3").getPath();
        // Saves a playlist under the player's name before the player starts, so the player loads
        // it instead of expanding its arrays. One track is a stream with a playlist MIME type, and
        // the other is a file that does not exist.
        Playlist saved = new Playlist.PlaylistBuilder("saved", "Saved")
                .addTracks(new String[] {stream, missing}, new String[] {"Live", "Gone"},
                        new String[] {"", ""},
                        new String[] {"application/vnd.apple.mpegurl", "audio/mpeg"})
                .build();
        new Playlist.PlaylistStore(saved).save(app, player);
        AudioplayerActivity activity = start(player);
        ListView list = activity.findViewById(R.id.track_list);
        // Position 1 holds Gone, which shows the saved playlist was listed and not the arrays.
        assertEquals("Gone", list.getAdapter().getItem(1));

        // A stream's type has no tags: they are not read, even where the retriever knows some.
        ShadowMediaMetadataRetriever.addMetadata(stream, METADATA_KEY_ARTIST, "Not Read");
        tap(activity, 0);
        // The info shows empty tags and the stream's address as the location.
        assertInfo(awaitInfoDialog(activity), "Live", "", "", "", stream);

        // A location naming nothing: the loader's error is kept, and the timeout ends it.
        tap(activity, 1);
        // The loader's error is set while dialog 3 is still showing; only the timeout closes it.
        await(() -> activity.loadErrorMessage != null);
        assertNotNull(shadowOf(activity).getDialogById(3));
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        // After the timeout, dialog 3 is gone, a toast reports the failure and the progress view
        // is hidden.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.track_info_progress).getVisibility());
    }
}

