package com.draderen.avamaxalbumoffline;

/**
 * Shows the editor dialog with empty track info.
 */
final class Audio472455$18 implements Runnable {

    final AudioItem item;

    final Audio472455 owner;

    Audio472455$18(final Audio472455 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as a metadata callback with no track info. Here, though,
        // prepareDisplay runs before the fields are set.
        this.owner.removeDialog(3);
        Audio472455.dismissProgress(this.owner);
        Audio472455.prepareDisplay(this.owner);
        this.owner.title = this.item.title;
        this.owner.album = "";
        this.owner.artist = "";
        this.owner.genre = "";
        this.owner.comment = "";
        this.owner.path = this.item.path;
        Audio472455.updateFields(this.owner);
        this.owner.resultShown = true;
        this.owner.showDialog(2);
    }

}
