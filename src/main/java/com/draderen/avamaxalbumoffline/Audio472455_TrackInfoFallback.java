/*
 * Runnable that removes dialog 3 and the progress display, fills the owner's track fields with the
 * item's title and description and empty album, artist, year and comment, marks the info ready and
 * shows dialog 2.
 */
package com.draderen.avamaxalbumoffline;

/**
 * Shows the editor dialog with empty track info.
 */
final class Audio472455_TrackInfoFallback implements Runnable {

    final AudioItem item;

    final Audio471013 owner;

    Audio472455_TrackInfoFallback(final Audio471013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio471013.dismissProgress(this.owner);
        // prepareDisplay runs here before the fields are filled, whereas the info listener calls
        // it after.
        Audio471013.prepareDisplay(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackAlbum = "";
        this.owner.trackArtist = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio471013.updateFields(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }

}
