/*
 * Loader callback that binds one audio item to the activity: on success it passes the item and its
 * info to onTrackInfoAvailable.
 */
package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588316647_a6fd4eec37TrackLoadCallback
  implements TrackInfoLoader.LoadCallback
{
  final Audioplayer_1588316647_a6fd4eec37 outer;

  final AudioItem item;

  Audioplayer_1588316647_a6fd4eec37TrackLoadCallback(Audioplayer_1588316647_a6fd4eec37 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    this.outer.onTrackInfoAvailable(this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other code leaves the previous trackInfoError
    // unchanged.
    if ((code == -3) || (code == -1)) {
      this.outer.trackInfoError = message;
    }
  }
}
