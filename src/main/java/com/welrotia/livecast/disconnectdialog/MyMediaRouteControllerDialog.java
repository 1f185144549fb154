/*
 * Replaces the media-control area of the route controller dialog with a layout whose title shows
 * the app name followed by the started text.
 */
package com.welrotia.livecast.disconnectdialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.view.View;
import android.widget.TextView;

import com.welrotia.livecast.R;
import com.welrotia.livecast.ServerApplication;

public class MyMediaRouteControllerDialog extends MediaRouteControllerDialog {

	private TextView mTextView;
	
	public MyMediaRouteControllerDialog(Context context) {
		super(context);
	}

	@Override
	public View onCreateMediaControlView(Bundle savedInstanceState) {

		View customControlView = getLayoutInflater().inflate(R.layout.disconnect_dialog_fragment, null); 
		mTextView = (TextView) customControlView.findViewById(R.id.title);

		// Uses the static application context, so ServerApplication.onCreate must already have
		// run.
		mTextView.setText(ServerApplication.getAppContext().getString(R.string.app_name) +" - " + ServerApplication.getAppContext().getString(R.string.is_started));

		return customControlView;
	}

}
