/*
 * Builds an alert from string resources on the given activity and shows it at once, then handles
 * its two buttons itself: the negative button opens the system Wi-Fi settings screen and the
 * positive button finishes the activity.
 */
package com.welrotia.livecast.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welrotia.livecast.MainActivity;
import com.welrotia.livecast.R;

public class NetworkErrorDialog implements DialogInterface.OnClickListener {
	private Context context = null;
	AlertDialog dialog;
	
	MainActivity mainActivity = null;
	
	/**
	 * Construction shows the dialog as a side effect, so no separate show call is needed.
	 */
	public NetworkErrorDialog(MainActivity mainActivity) {
		this.mainActivity = mainActivity; 
		
		context = mainActivity;
		
		//setup the dialog
		dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getResources().getString(R.string.network_error));
		dialog.setMessage(context.getResources().getString(R.string.network_error_message));
		// Both buttons share this listener, so onClick tells them apart by the which code.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.wifi), this);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.exit), this);

		//show the dialog
		dialog.show();
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other which value is ignored.
		switch(which) {		
			case DialogInterface.BUTTON_NEGATIVE: //Wi-Fi button
				context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				break;
			case DialogInterface.BUTTON_POSITIVE: //Exit button
				mainActivity.finish();
				break;
		}		
	}
}
