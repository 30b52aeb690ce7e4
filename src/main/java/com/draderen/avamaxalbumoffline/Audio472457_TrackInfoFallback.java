package com.draderen.avamaxalbumoffline;

	final class Audio472457_TrackInfoFallback implements Runnable {
		final Audio471013 audio;
		final AudioItem item;

		Audio472457_TrackInfoFallback(final Audio471013 audio, final AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Here prepareDisplay runs before the track fields are filled, unlike in the callback
			// that receives track info.
			audio.removeDialog(3);
			Audio471013.dismissProgress(audio);
			Audio471013.prepareDisplay(audio);
			
			audio.trackTitle = item.title;
			// No track info is available on this path, so every field except title and description is
			// left empty.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackComment = "";
			audio.trackDescription = item.description;

			Audio471013.updateFields(audio);

			audio.trackInfoReady = true;
			audio.showDialog(2);
		}
	}
