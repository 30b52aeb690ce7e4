package com.draderen.avamaxalbumoffline;

import android.widget.Toast;

final class Audio472459_TrackInfoErrorToast
implements Runnable {
    final Audio471013 activity;

    Audio472459_TrackInfoErrorToast(Audio471013 audio472459) {
        this.activity = audio472459;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
