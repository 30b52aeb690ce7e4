/*
 * Handles a failed lookup: it drops dialog 3 from the activity and shows a long toast, leaving the
 * track fields as they were.
 */
package com.draderen.avamaxalbumoffline;

import android.widget.Toast;

final class Audio472461_TrackInfoErrorToast implements Runnable {
    final Audio471013 owner;

    Audio472461_TrackInfoErrorToast(Audio471013 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
