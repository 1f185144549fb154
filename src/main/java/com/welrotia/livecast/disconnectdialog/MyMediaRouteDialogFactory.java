package com.welrotia.livecast.disconnectdialog;

import android.support.v7.app.MediaRouteDialogFactory;

public class MyMediaRouteDialogFactory extends MediaRouteDialogFactory {
	  private final static MyMediaRouteDialogFactory myDefaultFactory = new MyMediaRouteDialogFactory();

	  /**
	   * Access the default media route dialog factory.
	   *
	   * @return the default media route dialog factory instance
	   */
	  public static MyMediaRouteDialogFactory getDefault() {
	    return myDefaultFactory;
	  }

	  /**
	   * Called when a media route controller dialog fragment needs to be instantiated.
	   *
	   * @return a new instance of MyMediaRouteControllerDialogFragment
	   */
	  @Override
	  public MyMediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
	    return new MyMediaRouteControllerDialogFragment();
	  }


	}
