/*
 * Posted to the main thread when the track info has no file; it holds the screen and the item and
 * shows dialog 2 without tags.
 */
package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588316647_a6fd4eec37FallbackRunnable
  implements Runnable
{
  final Audioplayer_1588316647_a6fd4eec37 outer;

  final AudioItem item;

  Audioplayer_1588316647_a6fd4eec37FallbackRunnable(Audioplayer_1588316647_a6fd4eec37 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  /**
   * Shows the info dialog with no tag data. Only name and path are filled, and title, artist,
   * album and comment are blanked.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.stopScreenBacklightOverride();
    this.outer.infoName = this.item.title;
    this.outer.infoTitle = "";
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    this.outer.stopBackgroundService();
    // The flag is set while the background service is stopped, so it is already set when the
    // service is started again.
    this.outer.showingTrackInfo = true;
    this.outer.startBackgroundService();
    this.outer.showDialog(2);
  }
}
