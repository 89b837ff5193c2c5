// Stand-in for GCMBroadcastReceiver of Google's GCM client library (com.google.android.gcm),
// which no registry serves: it hands the push service's broadcasts on to the app's intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
	}

	/** The class name of the app's GCMBaseIntentService. */
	protected abstract String getGCMIntentServiceClassName(Context context);
}
