package com.draderen.avamaxalbumoffline;

final class Audio472459$17
implements MetadataCallback {
    final Audio472459 activity;
    final AudioItem audioItem;

    Audio472459$17(Audio472459 audio472459, AudioItem audioItem) {
        this.activity = audio472459;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio472459.access$5300(this.activity);
        this.activity.trackFileName = this.audioItem.fileName;
        if (trackInfo != null) {
            this.activity.trackTitle = trackInfo.title;
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
        } else {
            this.activity.trackTitle = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
        }
        this.activity.trackComment = "";
        this.activity.trackId = this.audioItem.id;
        Audio472459.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio472459.access$5500(this.activity);
        Audio472459 audio472459 = this.activity;
        audio472459.showDialog(2);
    }
}
