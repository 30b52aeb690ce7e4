/*
 * Ties one lookup to one activity and item, and hands each result to applyLookupResult together
 * with that item.
 */
package com.draderen.avamaxalbumoffline;

	final class Audio472457_TrackLookupListener implements TrackLookup.LookupListener {
		final Audio471013 audio;
		final AudioItem item;

		Audio472457_TrackLookupListener(final Audio471013 audio, final AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
			}

		@Override
		public final void onLookupResult(final LookupResult lookupResult) {
			Audio471013.applyLookupResult(audio, item, lookupResult);
		}

		@Override
		public final void onLookupError(final String message, final int code) {
			// Only codes -3 and -1 store the message. Every other code is ignored.
			switch (code) {
			case -3:
			case -1:
				// Overwrites any earlier message; applyLookupResult then shows the error toast.
				audio.lookupError=message;
				break;
			}
		}
	}
