/*
 * Stand-in for MediaRouteButton of the media-router support library (com.android.support:mediarouter-v7,
 * which no registry here serves): a plain Button with a word on it. With no matching route selected, a
 * click opens a chooser of the routes that match its selector; with one selected, it shows the controller
 * dialog fragment that its dialog factory makes.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends Button {
	private MediaRouteSelector selector;
	private MediaRouteDialogFactory dialogFactory = new MediaRouteDialogFactory();

	public MediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		this.selector = selector;
	}

	public void setDialogFactory(MediaRouteDialogFactory dialogFactory) {
		this.dialogFactory = dialogFactory;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		MediaRouter router = MediaRouter.getInstance(getContext());
		if (router.getSelectedRoute().matchesSelector(selector)) {
			dialogFactory.onCreateControllerDialogFragment().show(((Activity) getContext()).getFragmentManager(), "controller");
			return true;
		}
		final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
		List<String> names = new ArrayList<String>();
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			if (route.matchesSelector(selector)) {
				routes.add(route);
				names.add(route.getName());
			}
		}
		new AlertDialog.Builder(getContext()).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				routes.get(which).select();
			}
		}).show();
		return true;
	}
}
