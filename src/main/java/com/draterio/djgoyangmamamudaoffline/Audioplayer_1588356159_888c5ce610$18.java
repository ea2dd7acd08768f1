package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588356159_888c5ce610$18 implements Runnable{
    final Audioplayer_1588356159_888c5ce610 audioplayer;
    final AudioItem item;

    Audioplayer_1588356159_888c5ce610$18(Audioplayer_1588356159_888c5ce610 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // show the track info without tag data
        audioplayer.removeDialog(3);
        Audioplayer_1588356159_888c5ce610.access$5300(audioplayer);
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackLocation = item.path;
        Audioplayer_1588356159_888c5ce610.access$5100(audioplayer);
        audioplayer.trackInfoReady = true;
        Audioplayer_1588356159_888c5ce610.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
