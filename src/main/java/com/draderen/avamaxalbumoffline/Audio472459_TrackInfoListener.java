/*
 * Fills the activity's track fields for one item and then shows dialog 2. Title and description
 * come from the item; year, artist and album come from trackInfo, or are empty strings when it is
 * null.
 */
package com.draderen.avamaxalbumoffline;

final class Audio472459_TrackInfoListener
implements MetadataCallback {
    final Audio471013 activity;
    final AudioItem audioItem;

    Audio472459_TrackInfoListener(Audio471013 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio471013.dismissProgress(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackYear = trackInfo.year;
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
        } else {
            this.activity.trackYear = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.audioItem.description;
        Audio471013.updateFields(this.activity);
        // Set before prepareDisplay, so tagVisibility becomes VISIBLE and the tags show even when
        // they hold empty strings.
        this.activity.trackInfoReady = true;
        Audio471013.prepareDisplay(this.activity);
        this.activity.showDialog(2);
    }
}
