/*
 * Fills the activity's track fields from the item alone when a lookup brings no track info, then
 * shows dialog 2 with the year, artist, album and comment empty.
 */
package com.draderen.avamaxalbumoffline;

final class Audio472459_TrackInfoFallback
implements Runnable {
    final Audio471013 activity;
    final AudioItem audioItem;

    Audio472459_TrackInfoFallback(Audio471013 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio471013.dismissProgress(this.activity);
        // Runs before trackInfoReady is set, so after showTrackInfo's reset it gives GONE and the
        // three tags stay hidden.
        Audio471013.prepareDisplay(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackYear = "";
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.audioItem.description;
        Audio471013.updateFields(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
