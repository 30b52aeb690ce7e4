/*
 * Holds one playlist with final fields and a read-only track list, and the two ways one is made.
 * PlaylistFile writes the format tag, the save time, the six header strings, the track count and
 * then four strings per track, and reads them back in that same order; each string is a presence
 * flag followed by its UTF text when present. PlaylistFile and PlaylistBuilder both poll a
 * volatile cancel flag once per track, so another thread can stop long work between tracks.
 * PlaylistFile's state moves from IDLE to LOADING or SAVING and ends DONE or FAILED.
 */
package com.draderen.avamaxalbumoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks. PlaylistFile saves one to the app's private files and
 * loads it back; PlaylistBuilder makes one from a header and the track arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String author;
    public final String artwork;
    public final String description;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String author, String artwork, String description, String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.artwork = artwork;
        this.description = description;
        this.category = category;
        // Callers get a read-only view; PlaylistFile.load and PlaylistBuilder.build both pass a
        // list no other object holds, so the tracks can't change afterwards.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads and writes one playlist file. Setting cancelMode to CANCEL from another thread stops a
     * load or save under way.
     */
    public static class PlaylistFile {
        /** Every playlist file starts with this; a file that does not holds no playlist. */
        private static final String FORMAT = "playlist/1";

        public enum CancelMode { NONE, CANCEL }

        private enum State { IDLE, LOADING, SAVING, DONE, FAILED }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Volatile so that isLoading, isSaving and hasFailed see the worker thread's latest state
         * from other threads.
         */
        private volatile State state = State.IDLE;
        /**
         * Null until a load succeeds, unless the constructor was given one.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read. A file that holds no playlist leaves hasFailed() true.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                String format;
                try {
                    format = in.readUTF();
                } catch (EOFException e) {
                    format = null;
                }
                if (!FORMAT.equals(format)) {
                    state = State.FAILED;
                    return;
                }
                long savedTime = in.readLong();
                String id = readString(in);
                String title = readString(in);
                String author = readString(in);
                String artwork = readString(in);
                String description = readString(in);
                String category = readString(in);
                int count = in.readInt();
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // A cancelled load ends DONE, not FAILED, and leaves playlist and timestamp as
                    // they were, so hasFailed stays false.
                    if (isCancelled()) {
                        state = State.DONE;
                        return;
                    }
                    // Java evaluates arguments left to right, so the four reads match the write
                    // order: file, title, description, trackType.
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Both are set only after every track has been read, so a load that stops early
                // changes neither.
                timestamp = savedTime;
                playlist = new Playlist(id, title, author, artwork, description, category, tracks);
                state = State.DONE;
            } finally {
                // Any exception after LOADING began, e.g. a missing file or an EOFException from a
                // file cut off mid-track, marks the load FAILED; the exception still reaches the
                // caller.
                if (state == State.LOADING) {
                    state = State.FAILED;
                }
            }
        }

        /**
         * Returns null when nothing has been loaded into a PlaylistFile made without a playlist.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the time of saving. The file is replaced only once the whole
         * playlist is written; a cancelled save throws InterruptedIOException.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            File file = context.getFileStreamPath(fileName);
            // The temporary file sits beside the target, so the rename stays within one directory.
            File temp = new File(file.getPath() + ".tmp");
            try {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                    long savedTime = System.currentTimeMillis();
                    out.writeUTF(FORMAT);
                    out.writeLong(savedTime);
                    writeString(out, playlist.id);
                    writeString(out, playlist.title);
                    writeString(out, playlist.author);
                    writeString(out, playlist.artwork);
                    writeString(out, playlist.description);
                    writeString(out, playlist.category);
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks) {
                        if (isCancelled()) {
                            // Thrown inside the try, so the temporary file is deleted and the
                            // previous file stays untouched.
                            throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                        }
                        writeString(out, track.file);
                        writeString(out, track.title);
                        writeString(out, track.description);
                        writeString(out, track.trackType);
                    }
                    timestamp = savedTime;
                }
                // renameTo reports failure by returning false, not by throwing, so it is turned
                // into an IOException here.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                state = State.DONE;
            } finally {
                // After a successful rename no temporary file is left and this does nothing; after
                // a failure it removes the partial file.
                temp.delete();
                // Any exception, cancellation included, leaves SAVING set and so becomes FAILED.
                if (state == State.SAVING) {
                    state = State.FAILED;
                }
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * A null writes one false byte; "ab" writes true, a two-byte length of 2, then the two
         * bytes. writeUTF throws when the encoded text exceeds 65535 bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }

    /**
     * Makes a playlist from a header and the four track arrays, paired by index. cancel() from
     * another thread stops addTracks.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String title;
        /**
         * The header fields other than id and title are set directly before build.
         */
        public String author;
        public String artwork;
        public String description;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * started stays true once addTracks has run; running is true only while its loop is going.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each call appends; all four arrays must be at least as long as files, since they are
         * indexed by the same i. Returns this so calls can chain.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // cancel() stops the loop before the next track; tracks already added stay and reach
            // build.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            // Copies the tracks so later addTracks calls don't change a playlist already built.
            return new Playlist(id, title, author, artwork, description, category, new ArrayList<>(tracks));
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
