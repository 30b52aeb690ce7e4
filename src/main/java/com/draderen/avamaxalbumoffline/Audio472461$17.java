package com.draderen.avamaxalbumoffline;

final class Audio472461$17 implements MetadataCallback {
    final Audio472461 owner;

    final AudioItem item;

    Audio472461$17(Audio472461 audio472461, AudioItem audioItem) {
        this.owner = audio472461;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // The title and path always come from the item. Only artist, album and composer come from
        // trackInfo.
        this.owner.removeDialog(3);
        Audio472461.access$5300(this.owner);
        Audio472461 audio472461 = this.owner;
        audio472461.title = this.item.title;
        if (trackInfo != null) {
            this.owner.artist = trackInfo.artist;
            this.owner.album = trackInfo.album;
            this.owner.composer = trackInfo.composer;
        } else {
            this.owner.artist = "";
            this.owner.album = "";
            this.owner.composer = "";
        }
        this.owner.lyrics = "";
        this.owner.path = this.item.path;
        Audio472461.access$5100(this.owner);
        // trackInfoReady is set before access$5500 and showDialog(2) run.
        this.owner.trackInfoReady = true;
        Audio472461.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
