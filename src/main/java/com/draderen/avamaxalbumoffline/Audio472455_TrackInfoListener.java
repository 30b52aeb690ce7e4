/*
 * Callback that fills the owner's track fields from a fetched TrackInfo and shows dialog 2; a null
 * TrackInfo leaves album, artist and year empty, while the title and description always come from
 * the item and the comment is always cleared.
 */
package com.draderen.avamaxalbumoffline;

/**
 * {@link MetadataCallback} interface implementation.
 */
final class Audio472455_TrackInfoListener implements MetadataCallback {

    final AudioItem item;

    final Audio471013 owner;

    Audio472455_TrackInfoListener(final Audio471013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio471013.dismissProgress(this.owner);
        this.owner.trackTitle = this.item.title;
        // The TrackInfo strings are copied as they are, so a field that is null there is null here
        // too.
        if (trackInfo != null) {
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackAlbum = "";
            this.owner.trackArtist = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio471013.updateFields(this.owner);
        this.owner.trackInfoReady = true;
        // Runs after the fields are set and the ready flag is raised, just before the dialog
        // opens.
        Audio471013.prepareDisplay(this.owner);
        this.owner.showDialog(2);
    }

}
