package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588356159_888c5ce610$17 implements TagCallback {
    final Audioplayer_1588356159_888c5ce610 audioplayer;
    final AudioItem item;

    Audioplayer_1588356159_888c5ce610$17(Audioplayer_1588356159_888c5ce610 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TagInfo tagInfo) {
        // Dialog 3 is removed first, then dialog 2 is shown with the collected fields.
        audioplayer.removeDialog(3);
        Audioplayer_1588356159_888c5ce610.access$5300(audioplayer);
        audioplayer.trackTitle = item.title;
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
        Audioplayer_1588356159_888c5ce610.access$5100(audioplayer);
        // trackInfoReady is set before showDialog(2) so that the dialog is built from completed
        // data.
        audioplayer.trackInfoReady = true;
        Audioplayer_1588356159_888c5ce610.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }

}
