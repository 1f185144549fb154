/*
 * Stand-in for a cast device on the network: a remote-playback route named "Stand-in TV" that takes a
 * play request and logs the URL it was sent. It opens no connection.
 */
package castdevice;

import android.content.Intent;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouter;
import android.util.Log;

public class StandInCastDevice extends MediaRouter.RouteInfo {
	public static final String NAME = "Stand-in TV";

	public StandInCastDevice() {
		super(NAME, MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
	}

	@Override
	public void sendControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
		if (MediaControlIntent.ACTION_PLAY.equals(intent.getAction()))
			Log.i(NAME, "Play " + intent.getData());
	}
}
