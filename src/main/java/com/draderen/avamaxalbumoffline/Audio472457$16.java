package com.draderen.avamaxalbumoffline;

//Note : Lookup Listener dạng nội (inner class)
	final class Audio472457$16 implements TrackLookup.LookupListener {
		final Audio472457 audio;
		final AudioItem item;

		Audio472457$16(final Audio472457 audio, final AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
			}

		@Override
		public final void onResult(final LookupResult lookupResult) {
			Audio472457.access$3300(audio, item, lookupResult);
		}

		@Override
		public final void onUrlReceived(final String url, final int requestId) {
			// Only request ids -3 and -1 store the url. Every other id is ignored.
			switch (requestId) {
			case -3:
			case -1:
				audio.lookupUrl=url;
				break;
			}
		}
	}
