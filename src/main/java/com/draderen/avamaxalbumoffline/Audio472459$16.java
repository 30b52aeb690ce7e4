package com.draderen.avamaxalbumoffline;

/**
 * Ties the lookup dialog to one audio item, so the result is applied to the item the dialog was
 * opened for.
 */
final class Audio472459$16
implements ResultDialog.LookupListener {
    final Audio472459 activity;
    final AudioItem audioItem;

    Audio472459$16(Audio472459 audio472459, AudioItem audioItem) {
        this.activity = audio472459;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        Audio472459.access$3300(this.activity, this.audioItem, lookupResult);
    }

    @Override
    public final void onTextEntered(String text, int button) {
        // only the neutral and positive dialog buttons keep the text
        if (button == -3 || button == -1) {
            // Any other button, such as negative (-2), leaves the previous query unchanged.
            this.activity.lookupQuery = text;
            return;
        }
    }
}
