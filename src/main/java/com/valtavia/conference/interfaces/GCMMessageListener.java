/*
 * Callback that receives a message delivered as an Intent.
 */
package com.valtavia.conference.interfaces;

import android.content.Intent;

public interface GCMMessageListener {

	public void onMessage(Intent message);
	
}
