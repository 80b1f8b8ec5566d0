package com.MiveNix.myapp;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and image, its tracks, and the properties that the PlaylistManagers
 * hand on when they expand it.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    public String id;
    public String name;
    public int imageResId;
    public List<AudioItem> tracks = new ArrayList<>();

    public String metadata;
    public long lastModified;
    public String title;
    public String description;
    public String category;
    public String album;
    public String artist;
    public String genre;
    public int offset;
    public int gapDuration;
    public int trackDuration;
    public String nowPlayingMessage;

    public Playlist() {
    }

    private Playlist(Playlist from) {
        id = from.id;
        name = from.name;
        imageResId = from.imageResId;
        tracks = new ArrayList<>(from.tracks);
        metadata = from.metadata;
        lastModified = from.lastModified;
        title = from.title;
        description = from.description;
        category = from.category;
        album = from.album;
        artist = from.artist;
        genre = from.genre;
        offset = from.offset;
        gapDuration = from.gapDuration;
        trackDuration = from.trackDuration;
        nowPlayingMessage = from.nowPlayingMessage;
    }

    /**
     * Saves a playlist to a file in the app's private files, with the time it was saved, or reads
     * one back from there. Built with no playlist to read, with one to save.
     */
    public static class PlaylistStore {

        /** Set on another thread to ask a running read to stop. While null, the read goes on. */
        public enum StopMode { CANCEL }

        public volatile StopMode stopMode;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long savedTimeMillis;
        private Playlist playlist;
        private volatile State state = State.PENDING;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file that save wrote under this name. A missing file throws
         * FileNotFoundException. A stop asked for during the read leaves the store cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            State end = State.FAILED;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                savedTimeMillis = in.readLong();
                if (stopMode == null) {
                    playlist = (Playlist) in.readObject();
                    end = State.DONE;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                state = stopMode != null ? State.CANCELLED : end;
            }
        }

        public void save(Context context, String filename) throws IOException {
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                savedTimeMillis = System.currentTimeMillis();
                out.writeLong(savedTimeMillis);
                out.writeObject(playlist);
            }
        }

        /** The playlist that load read, or the one given to save. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from the four string arrays of a player's template: one track per file,
     * with the title, description and type at the same index. The caller sets the other
     * properties on the builder first.
     */
    public static class PlaylistBuilder extends Playlist {
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder(String id, int imageResId) {
            this.id = id;
            this.imageResId = imageResId;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            state = State.DONE;
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
