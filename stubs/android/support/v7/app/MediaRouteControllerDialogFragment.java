/*
 * Stand-in for MediaRouteControllerDialogFragment of the media-router support library
 * (com.android.support:mediarouter-v7, which no registry here serves): a DialogFragment showing the
 * dialog that onCreateControllerDialog makes.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

public class MediaRouteControllerDialogFragment extends DialogFragment {

	public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
		return new MediaRouteControllerDialog(context);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return onCreateControllerDialog(getActivity(), savedInstanceState);
	}
}
