package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588316647_a6fd4eec37ShowTagRunnable
  implements Runnable
{
  final Audioplayer_1588316647_a6fd4eec37 outer;

  final AudioItem item;

  Audioplayer_1588316647_a6fd4eec37ShowTagRunnable(Audioplayer_1588316647_a6fd4eec37 activity, AudioItem audioItem)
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
    Audioplayer_1588316647_a6fd4eec37.access$5300(this.outer);
    this.outer.infoName = this.item.title;
    this.outer.infoTitle = "";
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1588316647_a6fd4eec37.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audioplayer_1588316647_a6fd4eec37.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
