/*
 * Stand-in for MediaRouteDialogFactory of the media-router support library
 * (com.android.support:mediarouter-v7, which no registry here serves): makes the controller dialog fragment.
 */
package android.support.v7.app;

public class MediaRouteDialogFactory {
	public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
		return new MediaRouteControllerDialogFragment();
	}
}
