package com.draderen.avamaxalbumoffline;

/**
 * Ties the lookup dialog to one audio item, so the result is applied to the item the dialog was
 * opened for.
 */
final class Audio472459_TrackLookupListener
implements TrackLookup.LookupListener {
    final Audio471013 activity;
    final AudioItem audioItem;

    Audio472459_TrackLookupListener(Audio471013 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupResult) {
        Audio471013.applyLookupResult(this.activity, this.audioItem, lookupResult);
    }

    @Override
    public final void onLookupError(String message, int code) {
        // only codes -3 and -1 keep the message
        if (code == -3 || code == -1) {
            // Any other code, such as -2, leaves the previous message unchanged.
            this.activity.lookupError = message;
            return;
        }
    }
}
