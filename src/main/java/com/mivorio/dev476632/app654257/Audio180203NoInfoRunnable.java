/*
 * Handles a track with no info. It closes dialog 3, cancels the pending request, fills the details
 * with the item's title and URL and blanks elsewhere, and shows dialog 2. Unlike the metadata
 * callback, it calls prepareDetailsDialog before setting the fields.
 */
package com.mivorio.dev476632.app654257;

final class Audio180203NoInfoRunnable implements Runnable {
	final Audio180203 owner;
	final AudioItem item;
	
	Audio180203NoInfoRunnable(Audio180203 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
    owner.prepareDetailsDialog();
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailGenre = "";
    owner.detailComment = "";
    owner.detailUrl = item.url;
    owner.applyDetails(); 
		owner.detailsShown = true;
		owner.showDialog(2);
	}
}
