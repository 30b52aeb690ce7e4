/*
 * Handles a failed track-info lookup on the activity. It discards dialog 3 with removeDialog, so
 * the next lookup creates a new one, and it touches no track fields.
 */
package com.draderen.avamaxalbumoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio472452_TrackInfoErrorToast implements Runnable {
    final Audio471013 audio;

    Audio472452_TrackInfoErrorToast(Audio471013 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
