package com.draderen.avamaxalbumoffline;

/**
 * {@link TrackInfoListener} interface implementation.
 */
final class Audio472455$17 implements TrackInfoListener {

    final AudioItem item;

    final Audio472455 owner;

    Audio472455$17(final Audio472455 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio472455.dismissProgress(this.owner);
        this.owner.title = this.item.title;
        if (trackInfo != null) {
            this.owner.album = trackInfo.album;
            this.owner.artist = trackInfo.artist;
            this.owner.genre = trackInfo.genre;
        }
        else {
            // When there is no track info, empty strings are used, so the fields are never null
            // here.
            this.owner.album = "";
            this.owner.artist = "";
            this.owner.genre = "";
        }
        this.owner.comment = "";
        this.owner.path = this.item.path;
        Audio472455.updateFields(this.owner);
        // This is set before showDialog(2), which opens the dialog using these values.
        this.owner.resultShown = true;
        Audio472455.prepareDisplay(this.owner);
        this.owner.showDialog(2);
    }

}
