package com.draderen.avamaxalbumoffline;

//Note : Callback phụ nội(inner class )
	final class Audio472457$17 implements MetadataCallback {
		final Audio472457 audio;
		final AudioItem item;

		Audio472457$17(final Audio472457 audio, final AudioItem item) {
			super();
			this.audio = audio;
			this.item=item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown at the end.
			audio.removeDialog(3);
			Audio472457.access$5300(audio);

			audio.trackTitle = item.title;
			// A null trackInfo leaves the artist, album and year as empty strings, never null.
			if (trackInfo != null) {
				audio.trackArtist = trackInfo.artist;
				audio.trackAlbum = trackInfo.album;
				audio.trackYear = trackInfo.year;
				} else {
					audio.trackArtist = "";
					audio.trackAlbum = "";
					audio.trackYear = "";
				}
			audio.trackComment = "";
			audio.trackPath = item.path;

			Audio472457.access$5100(audio);

			// trackInfoLoaded is set before access$5500 and showDialog(2) are called.
			audio.trackInfoLoaded = true;
			Audio472457.access$5500(audio);
			audio.showDialog(2);
		}
	}
