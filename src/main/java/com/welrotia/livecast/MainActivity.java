/*
 * Connects the cast button to a media-route selector for remote playback, and turns route changes
 * into starting and stopping the stream that ServerApplication holds. onCreate registers the
 * router callback, warns when there is no network and opens the camera on the surface view.
 * onDestroy unregisters the callback. setLayoutStreming and sendUrl are called from other threads,
 * so each one hands its view or router work to the UI thread.
 */
package com.welrotia.livecast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.welrotia.livecast.disconnectdialog.MyMediaRouteDialogFactory;
import com.welrotia.livecast.network.NetworkErrorDialog;
import com.welrotia.livecast.network.NetworkStatus;

public class MainActivity extends Activity {

	private ServerApplication serverApplication;
	private MediaRouter mediaRouter;
	private TextView streamingView;

	/**
	 * Registered with the remote-playback selector in onCreate. Selecting a device records its
	 * name before the stream starts, so the streaming label and setLayoutStreming can show that
	 * name.
	 */
	private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {

		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
			serverApplication.setCastDeviceName(route.getName());
			serverApplication.startStreming();
		}

		@Override
		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
			serverApplication.stopSteaming();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		serverApplication = (ServerApplication) getApplication();
		streamingView = (TextView) findViewById(R.id.streaming);

		MediaRouteSelector selector = new MediaRouteSelector.Builder()
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
		MediaRouteButton castButton = (MediaRouteButton) findViewById(R.id.cast_button);
		castButton.setRouteSelector(selector);
		castButton.setDialogFactory(MyMediaRouteDialogFactory.getDefault());
		mediaRouter = MediaRouter.getInstance(this);
		mediaRouter.addCallback(selector, mediaRouterCallback);

		// The dialog only informs: onCreate carries on and still opens the camera even without a
		// network.
		if (!new NetworkStatus(this).isConnected())
			new NetworkErrorDialog(this);

		// The activity is passed along with the surface, so the camera code can call back into it,
		// for example to show or hide the streaming label.
		serverApplication.initCame((SurfaceView) findViewById(R.id.surface_view), this);
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so route changes that happen after destruction no longer reach this
		// activity or its views.
		mediaRouter.removeCallback(mediaRouterCallback);
		// A running stream keeps its camera after the activity is gone; the camera is closed here
		// only when nothing is streaming.
		if (!serverApplication.isStreming())
			serverApplication.closeCame();
		super.onDestroy();
	}

	/** Called from the Server thread too, so the view is changed on the UI thread. */
	public void setLayoutStreming(final boolean streming) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The text is set even when the label is being hidden, and the device name is read
				// when the posted task runs, not when the method is called.
				streamingView.setText(getString(R.string.streaming_to, serverApplication.getCastDeviceName()));
				streamingView.setVisibility(streming ? View.VISIBLE : View.GONE);
			}
		});
	}

	/** Sends the stream's URL to the chosen cast device as a play request. */
	public void sendUrl() {
		final Intent play = new Intent(MediaControlIntent.ACTION_PLAY,
				Uri.parse("http://" + serverApplication.getIp() + ":" + serverApplication.getPort()));
		play.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mediaRouter.getSelectedRoute().sendControlRequest(play, null);
			}
		});
	}
}
