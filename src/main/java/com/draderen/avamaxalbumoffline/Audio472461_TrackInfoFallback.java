/*
 * Shows dialog 2 for an item with no looked-up tags: title and description come from the item and
 * the other fields are emptied. prepareDisplay runs before trackInfoReady is set, which hides the
 * tags.
 */
package com.draderen.avamaxalbumoffline;

final class Audio472461_TrackInfoFallback implements Runnable {
    final Audio471013 owner;

    final AudioItem item;

    Audio472461_TrackInfoFallback(Audio471013 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio471013.dismissProgress(this.owner);
        Audio471013.prepareDisplay(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio471013.updateFields(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
