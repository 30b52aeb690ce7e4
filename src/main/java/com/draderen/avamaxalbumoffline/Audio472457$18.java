package com.draderen.avamaxalbumoffline;

//Note : Inner Runnable
	final class Audio472457$18 implements Runnable {
		final Audio472457 audio;
		final AudioItem item;

		Audio472457$18(final Audio472457 audio, final AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Here access$5500 runs before the track fields are filled, unlike in the callback
			// that receives track info.
			audio.removeDialog(3);
			Audio472457.access$5300(audio);
			Audio472457.access$5500(audio);
			
			audio.trackTitle = item.title;
			// No track info is available on this path, so every field except title and path is
			// left empty.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackComment = "";
			audio.trackPath = item.path;

			Audio472457.access$5100(audio);

			audio.trackInfoLoaded = true;
			audio.showDialog(2);
		}
	}
