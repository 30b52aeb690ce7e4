/*
 * Runnable that shows track details from the AudioItem alone. It closes dialog 3 and the progress
 * and runs prepareDisplay. It then sets the title and description from the item, leaves artist,
 * album, year and comment blank, applies them through updateFields, sets trackInfoReady and shows
 * dialog 2.
 */
package com.draderen.avamaxalbumoffline;

final class Audio472452_TrackInfoFallback implements Runnable {
    final Audio471013 audio;
    final AudioItem item;

    Audio472452_TrackInfoFallback(Audio471013 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio471013.dismissProgress(this.audio);
        Audio471013.prepareDisplay(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio471013.updateFields(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
