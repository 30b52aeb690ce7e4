/*
 * Receives a MetadataCallback result and shows it in dialog 2 of the Audio471013 instance after
 * closing dialog 3 and the progress. The title and description always come from the AudioItem, and
 * the comment is always blank.
 */
package com.draderen.avamaxalbumoffline;

final class Audio472452_TrackInfoListener implements MetadataCallback {
    final Audio471013 audio;
    final AudioItem item;

    Audio472452_TrackInfoListener(Audio471013 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio471013.dismissProgress(this.audio);
        this.audio.trackTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so dialog 2 still opens
        // with only the item's title and description.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio471013.updateFields(this.audio);
        // Here prepareDisplay runs after trackInfoReady is set. The fallback runs it before.
        this.audio.trackInfoReady = true;
        Audio471013.prepareDisplay(this.audio);
        this.audio.showDialog(2);
    }
}
