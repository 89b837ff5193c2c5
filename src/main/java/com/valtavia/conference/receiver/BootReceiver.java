/*
 * Forwards every broadcast it receives to BasicIntentService as a service start.
 */
package com.valtavia.conference.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtavia.conference.BasicIntentService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The incoming intent is reused, so its action and extras reach the service unchanged.
		context.startService(intent.setClass(context, BasicIntentService.class));
	}

}
