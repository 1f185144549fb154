/*
 * A controller dialog fragment that builds the custom route controller dialog and keeps a
 * reference to it for callers.
 */
package com.welrotia.livecast.disconnectdialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;

public class MyMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
	  private MyMediaRouteControllerDialog mControllerDialog;

	  /**
	   * Construct a MyMediaRouteControllerDialogFragment
	   */
	  public MyMediaRouteControllerDialogFragment() {
	    super ();
	  }

	  @Override
	  public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
	    // The reference stays null until the framework asks for the dialog, and it is replaced
	    // each time the fragment recreates it.
	    mControllerDialog = new MyMediaRouteControllerDialog(context);
	    return mControllerDialog;
	  }
	  
	  public MyMediaRouteControllerDialog getControllerDialog() {
	    return mControllerDialog;
	  }
	}
