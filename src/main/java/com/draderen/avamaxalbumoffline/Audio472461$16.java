package com.draderen.avamaxalbumoffline;

/**
 * This listener is bound to one item and passes that item along with each result.
 */
final class Audio472461$16 implements TrackLookup.LookupListener {
    final Audio472461 owner;

    final AudioItem item;

    Audio472461$16(Audio472461 audio472461, AudioItem audioItem) {
        this.owner = audio472461;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LookupResult result) {
        Audio472461.access$3300(this.owner, this.item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Codes -3 and -1 record the message in lookupError. Code -2 and any other code are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lookupError = message;
                return;
            case -2:
            default:
                return;
        }
    }
}
