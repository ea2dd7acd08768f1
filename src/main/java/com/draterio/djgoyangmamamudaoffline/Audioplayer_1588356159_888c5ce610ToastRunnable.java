/*
 * Posted to the main thread when no track info came back; it only removes dialog 3 and shows a
 * long toast, leaving the track fields as they were.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.widget.Toast;

final class Audioplayer_1588356159_888c5ce610ToastRunnable implements Runnable {
    final Audioplayer_1588356159_888c5ce610 audioplayer;

    Audioplayer_1588356159_888c5ce610ToastRunnable(Audioplayer_1588356159_888c5ce610 audioplayer) {

        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast reports that track info could not be loaded.
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
