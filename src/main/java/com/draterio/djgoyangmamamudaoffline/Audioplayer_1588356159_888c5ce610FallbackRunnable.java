/*
 * Posted to the main thread when the track info has no file; it fills this screen's fields from
 * the item alone and shows dialog 2.
 */
package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588356159_888c5ce610FallbackRunnable implements Runnable{
    final Audioplayer_1588356159_888c5ce610 audioplayer;
    final AudioItem item;

    Audioplayer_1588356159_888c5ce610FallbackRunnable(Audioplayer_1588356159_888c5ce610 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // show the track info without tag data
        audioplayer.removeDialog(3);
        audioplayer.stopScreenBacklightOverride();
        audioplayer.trackTitle = item.title;
        // Artist, album, genre and comment are blanked so values from an earlier track do not
        // show.
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackLocation = item.path;
        audioplayer.stopBackgroundService();
        audioplayer.trackInfoReady = true;
        audioplayer.startBackgroundService();
        audioplayer.showDialog(2);
    }
}
