/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev476632.app654257;

import android.widget.Toast;

final class Audio180203ErrorRunnable implements Runnable {
	final Audio180203 owner;
	
	Audio180203ErrorRunnable(final Audio180203 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
