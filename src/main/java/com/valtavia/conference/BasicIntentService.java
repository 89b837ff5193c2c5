/*
 * Runs on the IntentService worker thread and triggers GCM registration either after device boot
 * or when asked explicitly with ACTION_GCM_REGISTER. Any other action, including unregister, does
 * nothing here.
 */
package com.valtavia.conference;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.valtavia.conference.util.GCMServerUtil;

/**
 * Basic IntentService class that registers with GCM.
 */
public class BasicIntentService extends IntentService
{
    private static final String TAG = "BasicIntentService";
    public static final String ACTION_GCM_REGISTER = "action_gcm_register";
    public static final String ACTION_GCM_UNREGISTER = "action_gcm_unregister";

    public BasicIntentService()
    {
        // IntentService uses this string to name its worker thread.
        super("Basic IntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(ACTION_GCM_REGISTER))
        {
            if (ConferenceApp.isDebug())
            {
                // The same message is logged for the boot action and the register action.
                Log.d(TAG, "ACTION_BOOT_COMPLETED");
            }
            // GCM Register
            GCMServerUtil.getInstance().registerGCM(this);
        }
    }
    
    @Override
    public void onDestroy()
    {
        // IntentService's onDestroy quits the worker thread's looper.
        super.onDestroy();
        if(Looper.myLooper() == null)
        {
            Looper.myLooper().quit();
        }
    }
}
