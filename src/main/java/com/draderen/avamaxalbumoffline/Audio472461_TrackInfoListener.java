package com.draderen.avamaxalbumoffline;

final class Audio472461_TrackInfoListener implements MetadataCallback {
    final Audio471013 owner;

    final AudioItem item;

    Audio472461_TrackInfoListener(Audio471013 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The title and description always come from the item. Only artist, album and year come from
        // trackInfo.
        this.owner.removeDialog(3);
        Audio471013.dismissProgress(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio471013.updateFields(this.owner);
        // trackInfoReady is set before prepareDisplay and showDialog(2) run.
        this.owner.trackInfoReady = true;
        Audio471013.prepareDisplay(this.owner);
        this.owner.showDialog(2);
    }
}
