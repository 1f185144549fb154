/*
 * Stand-in for MediaRouteControllerDialog of the media-router support library
 * (com.android.support:mediarouter-v7, which no registry here serves): shows the selected route's name,
 * the view that onCreateMediaControlView returns, and a button that disconnects (selects the default route).
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;

public class MediaRouteControllerDialog extends AlertDialog {

	public MediaRouteControllerDialog(Context context) {
		super(context);
	}

	public View onCreateMediaControlView(Bundle savedInstanceState) {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final MediaRouter router = MediaRouter.getInstance(getContext());
		setTitle(router.getSelectedRoute().getName());
		setView(onCreateMediaControlView(savedInstanceState));
		setButton(BUTTON_NEGATIVE, "Disconnect", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				router.getDefaultRoute().select();
			}
		});
		super.onCreate(savedInstanceState);
	}
}
