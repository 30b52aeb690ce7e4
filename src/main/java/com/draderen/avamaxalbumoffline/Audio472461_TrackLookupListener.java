/*
 * Forwards lookup callbacks for one AudioItem to its owner. A result goes to
 * Audio471013.applyLookupResult with the item. An error message is stored on the owner only for
 * codes -1 and -3; code -2 and all others are ignored.
 */
package com.draderen.avamaxalbumoffline;

final class Audio472461_TrackLookupListener implements TrackLookup.LookupListener {
    final Audio471013 owner;

    final AudioItem item;

    Audio472461_TrackLookupListener(Audio471013 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        Audio471013.applyLookupResult(this.owner, this.item, result);
    }

    @Override
    public final void onLookupError(String message, int errorCode) {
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
