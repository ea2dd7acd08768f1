/*
 * Runnable that removes dialog 3 on the activity and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.widget.Toast;

final class Audioplayer_1588316647_a6fd4eec37ToastRunnable
  implements Runnable
{
  final Audioplayer_1588316647_a6fd4eec37 outer;

  Audioplayer_1588316647_a6fd4eec37ToastRunnable(Audioplayer_1588316647_a6fd4eec37 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed before the message shows.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
