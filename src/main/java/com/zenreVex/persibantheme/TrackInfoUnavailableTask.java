/*
 * Replaces a pending dialog with a long toast when track info cannot be had. It must run on the
 * main thread, as removeDialog and Toast require.
 */
package com.zenreVex.persibantheme;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the info dialog.
 */
final class TrackInfoUnavailableTask implements Runnable
{
	final Audio163775 owner;
	
	TrackInfoUnavailableTask(Audio163775 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
