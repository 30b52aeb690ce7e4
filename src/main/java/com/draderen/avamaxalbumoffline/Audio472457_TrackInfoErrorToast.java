package com.draderen.avamaxalbumoffline;

import android.widget.Toast;

	final class Audio472457_TrackInfoErrorToast implements Runnable {
		final Audio471013 audio;

		Audio472457_TrackInfoErrorToast(final Audio471013 audio) {
			super();
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Only the dialog is removed. The track fields and trackInfoReady are left unchanged.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
