/*
 * Passes a lookup result, together with the item, to applyLookupResult on the owner's class, and
 * on an error stores the reason in the owner's lookupError for result codes -1 and -3.
 */
package com.draderen.avamaxalbumoffline;

/**
 * {@link TrackLookup.LookupListener} interface implementation.
 */
final class Audio472455_TrackLookupListener implements TrackLookup.LookupListener {

    final AudioItem item;

    final Audio471013 owner;

    Audio472455_TrackLookupListener(final Audio471013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult lookupResult) {
        Audio471013.applyLookupResult(this.owner, this.item, lookupResult);
    }

    @Override
    public final void onLookupError(final String reason, final int resultCode) {
        // only these result codes keep the error message
        switch (resultCode) {
            // Any other code leaves lookupError as it was; for example, a code of -2 keeps
            // whatever message an earlier error stored.
            case -1: {
                this.owner.lookupError = reason;
                break;
            }
            case -3: {
                this.owner.lookupError = reason;
                break;
            }
        }
    }

}
