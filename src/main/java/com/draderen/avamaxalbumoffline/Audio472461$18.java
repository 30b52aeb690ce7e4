package com.draderen.avamaxalbumoffline;

final class Audio472461$18 implements Runnable {
    final Audio472461 owner;

    final AudioItem item;

    Audio472461$18(Audio472461 audio472461, AudioItem audioItem) {
        this.owner = audio472461;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio472461.access$5300(this.owner);
        Audio472461.access$5500(this.owner);
        this.owner.title = this.item.title;
        this.owner.artist = "";
        this.owner.album = "";
        this.owner.composer = "";
        this.owner.lyrics = "";
        this.owner.path = this.item.path;
        Audio472461.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
