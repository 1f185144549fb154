/*
 * Stand-in for MediaRouter of the media-router support library (com.android.support:mediarouter-v7,
 * which no registry here serves). One router an application holds its routes: the default route (this
 * device) and the stand-in cast device of castdevice.StandInCastDevice. It selects routes and tells each
 * callback of the changes to the routes that match the callback's selector.
 */
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import castdevice.StandInCastDevice;

public final class MediaRouter {
	private static MediaRouter instance;

	private final Context context;
	private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
	private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
	private RouteInfo selectedRoute;

	private MediaRouter(Context context) {
		this.context = context;
		addRoute(new RouteInfo("Phone"));
		addRoute(new StandInCastDevice());
		selectedRoute = getDefaultRoute();
	}

	public static synchronized MediaRouter getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new MediaRouter(context.getApplicationContext());
		return instance;
	}

	private void addRoute(RouteInfo route) {
		route.router = this;
		routes.add(route);
	}

	public List<RouteInfo> getRoutes() {
		return routes;
	}

	public RouteInfo getDefaultRoute() {
		return routes.get(0);
	}

	public RouteInfo getSelectedRoute() {
		return selectedRoute;
	}

	public void addCallback(MediaRouteSelector selector, Callback callback) {
		callbacks.put(callback, selector);
	}

	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	public void selectRoute(RouteInfo route) {
		RouteInfo unselected = selectedRoute;
		if (route == unselected)
			return;
		selectedRoute = route;
		for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(callbacks.entrySet())) {
			if (unselected.matchesSelector(entry.getValue()))
				entry.getKey().onRouteUnselected(this, unselected);
			if (route.matchesSelector(entry.getValue()))
				entry.getKey().onRouteSelected(this, route);
		}
	}

	public static class RouteInfo {
		private final String name;
		private final List<String> controlCategories;
		private MediaRouter router;

		protected RouteInfo(String name, String... controlCategories) {
			this.name = name;
			this.controlCategories = Arrays.asList(controlCategories);
		}

		public String getName() {
			return name;
		}

		public boolean matchesSelector(MediaRouteSelector selector) {
			for (String category : selector.controlCategories) {
				if (controlCategories.contains(category))
					return true;
			}
			return false;
		}

		public void select() {
			router.selectRoute(this);
		}

		/** The default route takes no requests; a route of a device overrides this. */
		public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
		}
	}

	public static abstract class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}

	public static abstract class ControlRequestCallback {
	}
}
