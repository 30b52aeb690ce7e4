/*
 * Handles a failed lookup: it removes dialog 3 from the activity and shows a long toast, leaving
 * every track field unchanged.
 */
package com.draderen.avamaxalbumoffline;

import android.widget.Toast;

final class Audio472459_TrackInfoErrorToast
implements Runnable {
    final Audio471013 activity;

    Audio472459_TrackInfoErrorToast(Audio471013 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
