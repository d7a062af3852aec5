/*
 * Passes each loaded track to the owner together with the item this callback was built for. It
 * records loader messages on the owner, but only those at the bad-URL or read-failed levels.
 */
package com.mivorio.dev476632.app654257;

final class Audio180203PlaylistCallback implements TrackInfoLoader.PlaylistCallback {
  final Audio180203 owner;
  final AudioItem item;
  
	Audio180203PlaylistCallback(Audio180203 owner, AudioItem item) {
		this.owner = owner;
    this.item = item;
	}
  
  @Override
  public final void onTrackInfo(final TrackInfo track) {
    owner.onTrackInfoLoaded(item, track);
  }

  @Override
  public final void onMessage(final String msg, final int level) {
    // Keep the message only for these levels
    if ((level == TrackInfoLoader.LEVEL_BAD_URL) || (level == TrackInfoLoader.LEVEL_READ_FAILED)) {
      // Each new message at these levels overwrites the last, so only the latest one is kept.
      owner.trackInfoMessage = msg;
    }
  }
}
