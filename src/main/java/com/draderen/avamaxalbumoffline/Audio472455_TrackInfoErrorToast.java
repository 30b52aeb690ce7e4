/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.draderen.avamaxalbumoffline;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio472455_TrackInfoErrorToast implements Runnable {
    final Audio471013 owner;

    Audio472455_TrackInfoErrorToast(final Audio471013 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
