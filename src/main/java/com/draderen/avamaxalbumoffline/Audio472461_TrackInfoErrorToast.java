package com.draderen.avamaxalbumoffline;

import android.widget.Toast;

final class Audio472461_TrackInfoErrorToast implements Runnable {
    final Audio471013 owner;

    Audio472461_TrackInfoErrorToast(Audio471013 audio472461) {
        this.owner = audio472461;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
            1).show();
    }
}
