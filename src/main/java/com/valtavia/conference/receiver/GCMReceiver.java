/*
 * Routes work from the GCM library's broadcast receiver to this app's GCMIntentService by
 * returning that class's fully qualified name.
 */
package com.valtavia.conference.receiver;

import android.content.Context;

import com.valtavia.conference.GCMIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}

}
