/*
 * Passes each lookup result, together with the AudioItem given at construction, to
 * Audio471013.applyLookupResult.
 */
package com.draderen.avamaxalbumoffline;

final class AudioTrackLookupListener implements TrackLookup.LookupListener {
    final Audio471013 audio;
    final AudioItem item;

    AudioTrackLookupListener(Audio471013 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupResult) {
        Audio471013.applyLookupResult(this.audio, this.item, lookupResult);
    }

    @Override
    public final void onLookupError(String message, int code) {
        // Only codes -3 and -1 store the message in lookupError; any other error code is ignored
        // here.
        if (code == -3 || code == -1) {
            this.audio.lookupError = message;
        }
    }
}
