/*
 * Tag-load callback for one audio item: it fills the activity's info fields from the tags, using
 * blanks when there are none, takes the title and path from the item, restarts the background
 * service with showingTrackInfo set, and shows dialog 2 after removing dialog 3.
 */
package com.draterio.djgoyangmamamudaoffline;

final class Audioplayer_1588316647_a6fd4eec37TagCallbackImpl
  implements TagCallback
{
  final Audioplayer_1588316647_a6fd4eec37 outer;

  final AudioItem item;

  Audioplayer_1588316647_a6fd4eec37TagCallbackImpl(Audioplayer_1588316647_a6fd4eec37 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTagsLoaded(TagInfo tagInfo)
  {
    this.outer.removeDialog(3);
    this.outer.stopScreenBacklightOverride();
    this.outer.infoName = this.item.title;
    if (tagInfo != null)
    {
      this.outer.infoTitle = tagInfo.title;
      this.outer.infoArtist = tagInfo.artist;
      this.outer.infoAlbum = tagInfo.album;
    } else {
      this.outer.infoTitle = "";
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    // The service is stopped before showingTrackInfo is set and started after it, so the restart
    // sees the new value.
    this.outer.stopBackgroundService();
    this.outer.showingTrackInfo = true;
    this.outer.startBackgroundService();
    this.outer.showDialog(2);
  }
}
