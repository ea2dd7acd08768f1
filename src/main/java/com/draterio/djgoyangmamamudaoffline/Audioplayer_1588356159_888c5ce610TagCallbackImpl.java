/*
 * Receives the tags loaded for the item's file and fills the screen's track fields from them
 * before showing dialog 2.
 */
package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588356159_888c5ce610TagCallbackImpl implements TagCallback {
    final Audioplayer_1588356159_888c5ce610 audioplayer;
    final AudioItem item;

    Audioplayer_1588356159_888c5ce610TagCallbackImpl(Audioplayer_1588356159_888c5ce610 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TagInfo tagInfo) {
        // Dialog 3 is removed first, then dialog 2 is shown with the collected fields.
        audioplayer.removeDialog(3);
        audioplayer.stopScreenBacklightOverride();
        // Title always comes from the item, not from the tags.
        audioplayer.trackTitle = item.title;
        // Null tags blank artist, album and genre; comment is blanked in both cases, since the
        // tags are not read for it.
        if (tagInfo != null) {
            audioplayer.trackArtist = tagInfo.artist;
            audioplayer.trackAlbum = tagInfo.album;
            audioplayer.trackGenre = tagInfo.genre;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }

        audioplayer.trackComment = "";
        audioplayer.trackLocation = item.path;
        // As in the fallback runnable, trackInfoReady changes only between stopping and starting
        // the background service.
        audioplayer.stopBackgroundService();
        // trackInfoReady is set before showDialog(2) so that the dialog is built from completed
        // data.
        audioplayer.trackInfoReady = true;
        audioplayer.startBackgroundService();
        audioplayer.showDialog(2);
    }

}
