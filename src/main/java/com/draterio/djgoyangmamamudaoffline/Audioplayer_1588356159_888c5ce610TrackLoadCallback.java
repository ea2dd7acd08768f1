/*
 * Callback handed to TrackInfoLoader.load by the screen: a result goes on to onTrackInfoAvailable
 * together with the item it was asked for.
 */
package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588356159_888c5ce610TrackLoadCallback implements TrackInfoLoader.LoadCallback {
    final Audioplayer_1588356159_888c5ce610 audioplayer;
    final AudioItem item;

    Audioplayer_1588356159_888c5ce610TrackLoadCallback(Audioplayer_1588356159_888c5ce610 audioplayer, AudioItem item) {

        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // The loaded track info is passed back to the player together with the item it was
        // requested for.
        audioplayer.onTrackInfoAvailable(item, trackInfo);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // remember the error message for these error codes
        if (errorCode == -3 || errorCode == -1) {
            audioplayer.trackInfoError = msg;
        }
    }
}
