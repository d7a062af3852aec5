/*
 * Handles loaded track metadata for one item. It closes the owner's dialog 3, cancels the pending
 * track-info request, and fills the owner's detail fields from the item and the metadata. It then
 * marks the details as shown, prepares the details dialog after applyDetails and shows dialog 2.
 */
package com.mivorio.dev476632.app654257;

final class Audio180203DialogCallback implements MetadataListener {
  final Audio180203 owner;
  final AudioItem item;
  
	Audio180203DialogCallback(Audio180203 owner, AudioItem item) {
		this.owner = owner;
    this.item = item;
	}
  
  @Override
  public final void onMetadataLoaded(final TrackMetadata metaData) {
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    owner.detailTitle = item.title;
    // When metadata is null, artist, album and genre become empty strings, so the dialog still
    // opens with the title and URL.
    if (metaData != null) {
      owner.detailArtist = metaData.artist;
      owner.detailAlbum = metaData.album;
      owner.detailGenre = metaData.genre;
    } else {
      owner.detailArtist = "";
      owner.detailAlbum = "";
      owner.detailGenre = "";
    }
    owner.detailComment = "";
    owner.detailUrl = item.url;
    owner.applyDetails(); 
    owner.detailsShown = true;
    owner.prepareDetailsDialog();
    owner.showDialog(2);
  }
}
