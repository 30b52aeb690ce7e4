/*
 * Receives track metadata for an item and fills the screen's track fields, then marks track info
 * ready and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from trackInfo when it is present.
 */
package com.draderen.avamaxalbumoffline;

	final class Audio472457_TrackInfoListener implements MetadataCallback {
		final Audio471013 audio;
		final AudioItem item;

		Audio472457_TrackInfoListener(final Audio471013 audio, final AudioItem item) {
			super();
			this.audio = audio;
			this.item=item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			audio.removeDialog(3);
			Audio471013.dismissProgress(audio);

			audio.trackTitle = item.title;
			// A null trackInfo leaves artist, album and year empty.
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
			audio.trackDescription = item.description;

			Audio471013.updateFields(audio);

			// trackInfoReady is set before prepareDisplay and showDialog(2) are called.
			audio.trackInfoReady = true;
			Audio471013.prepareDisplay(audio);
			audio.showDialog(2);
		}
	}
