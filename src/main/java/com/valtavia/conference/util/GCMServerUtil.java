/*
 * Registers the device with GCM and with the app's own server, keeping all progress in static
 * fields reached through a singleton. registerGCM asks GCM for the stored id; when an id exists
 * but the server has not been told, registerOnServer builds a register request and
 * registeringOnServer sends it through a RemoteExecutor, retrying after each error with a
 * randomized delay that doubles, for up to five attempts. Each send prepares a Looper on the
 * calling thread if needed and then blocks in Looper.loop until a listener callback or the attempt
 * limit quits it. Starting a register run cancels a pending unregister task, and starting an
 * unregister run cancels a pending register task.
 */
package com.valtavia.conference.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.google.android.gcm.GCMRegistrar;

import java.util.Random;

/**
 * Utility for registering and unregistering GCM.
 */
public final class GCMServerUtil {

	/** Log tag. */
	private static final String TAG = "GCMServerUtil";

	/** Maximum number of retries to attempt when registering on server. */
	private static final int REGISTER_MAX_ATTEMPTS = 5;
	/**
	 * Base delay before the first retry; registerOnServer adds 0 to 999 ms of jitter and each
	 * failure doubles the result.
	 */
	private static final int REGISTER_BACKOFF_MILLI_SECONDS = 2000;
	/**
	 * Doubles as the Handler message code that triggers a retry.
	 */
	private static final int REGISTER_TASK_ID = 0;
	private static final int UNREGISTER_TASK_ID = 1;
	
	private static GCMServerUtil mInstance;
	
	private static Context mRegisterContext = null;
	private static RemoteExecutor mRegisterTask = null;
	private static ServerRequestContainer mRegisterRequest = null;
	/**
	 * Failed attempts in the current run; reset to 0 on success or when the limit is reached.
	 */
	private static int mRegisterAttempts = 0;
	private static long mRegisterBackoffTimeMs = 0;
	private static final Random mRandom = new Random();
	
	private static Context mUnregisterContext = null;
	private static RemoteExecutor mUnregisterTask = null;
	private static ServerRequestContainer mUnregisterRequest = null;
	
	public static GCMServerUtil getInstance() {
		if (mInstance == null) {
			mInstance = new GCMServerUtil();
		}
		
		return mInstance;
	}
	
	/**
	 * Always returns true; exceptions thrown by the GCMRegistrar calls are not caught here and
	 * reach the caller.
	 */
	public boolean registerGCM(Context ctx) {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(ctx);

		if (ConferenceApp.isDebug()) {
			// Make sure the manifest was properly set (debug builds only).
			GCMRegistrar.checkManifest(ctx);
			Log.d(TAG, "Device and Manifest for GCM checked!");
		}

		final String regId = GCMRegistrar.getRegistrationId(ctx);
		if (ConferenceApp.isDebug()) { Log.d(TAG, "Registration id: " + regId); }
		
		// An empty id means GCM has no stored registration yet; this branch only asks GCM to
		// register and does not contact the app server.
		if (regId.equals("")) {
			// Not yet registered on GCM, register now.
			GCMRegistrar.register(ctx, ConferenceApp.GCM_SENDER_ID);
			if (ConferenceApp.isDebug()) { Log.d(TAG, "GCM registered..."); }
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(ctx)) {
				if (ConferenceApp.isDebug()) { Log.d(TAG, "Already registered with GCM"); }
			} else {
				registerOnServer(ctx, regId);
			}
		}
		
		return true;
	}
	
	public void registerOnServer(final Context context, String regId) {
		// A non-null mRegisterTask means a run is in progress, so a second call does nothing.
		if ((mRegisterTask == null)) {
			if (mUnregisterTask != null) {
				mUnregisterTask.cancel();
				mUnregisterTask = null;
			}
			
			mRegisterContext = context;
			if (ConferenceApp.isDebug()) { Log.d(TAG, "Registering device (regId = " + regId + ")"); }
			
			mRegisterRequest = new ServerRequestContainer();
			mRegisterRequest.command = ConferenceApp.SERVER_PARAM_COMMAND_REGISTER;
			mRegisterRequest.hash = Util.getUserID(context);
			mRegisterRequest.reg_id = regId;

			// Example: a random value of 400 gives a first delay of 2400 ms, then 4800, 9600 and
			// so on after each failure.
			mRegisterBackoffTimeMs = REGISTER_BACKOFF_MILLI_SECONDS + mRandom.nextInt(1000);
			
			registeringOnServer();
		}
	}

	/**
	 * Sends one attempt and blocks the calling thread in Looper.loop until a callback or the limit
	 * branch quits the loop.
	 */
	private void registeringOnServer() {
		if (ConferenceApp.isDebug()) { Log.d(TAG, "Attempt #" + mRegisterAttempts + " to register"); }
		
		if (mRegisterAttempts < REGISTER_MAX_ATTEMPTS) {
			final RemoteExecutorListener l = new RemoteExecutorListener() {
				@Override
				public void onSuccess(int taskId, int returnCode, String body) {
					if (ConferenceApp.isDebug()) { Log.d(TAG, "Successfully registered on server!"); }
					
					// This callback runs on the thread that called registeringOnServer, because
					// the RemoteExecutor creates its Handler on that thread's Looper.
					ConferenceApp.IS_ON_SERVER_REGISTERED = true;
					
					GCMRegistrar.setRegisteredOnServer(mRegisterContext, true);
					
					mRegisterContext = null;
					mRegisterTask = null;
					mRegisterRequest = null;
					mRegisterAttempts = 0;
					mRegisterBackoffTimeMs = 0; 
					
					// Quit the handler's loop
					Looper.myLooper().quit();
				}
				
				@Override
				public void onError(int taskId, int returnCode, String error) {
					Log.e(TAG, "Failed to register on attempt " + mRegisterAttempts + ": " + error);
					mRegisterAttempts++;
					
					// Here we retry with backoff
					if (ConferenceApp.isDebug()) { Log.d(TAG, "Delay next attempt for " + mRegisterBackoffTimeMs + " ms"); }
					
					// Bound to the same Looper, so the retry runs on this thread after the delay;
					// onError does not quit the loop, which keeps the thread waiting for it.
					final Handler h = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case REGISTER_TASK_ID:
								getInstance().registeringOnServer();
								break;
							}
						}
					};
					h.sendMessageDelayed(h.obtainMessage(REGISTER_TASK_ID, 0, 0), mRegisterBackoffTimeMs);
					
					// Doubled after scheduling, so the delay just used is the old value.
					mRegisterBackoffTimeMs *= 2;
				}
			};
			// prepare may run only once per thread; a second call would throw, hence the check.
			if (Looper.myLooper() == null) Looper.prepare();
			mRegisterTask = new RemoteExecutor(l, REGISTER_TASK_ID, ConferenceApp.GCM_SERVER_URL, mRegisterRequest);
			mRegisterTask.start(true, false);
			// Returns only after a callback or the limit branch has quit this Looper.
			Looper.loop();
        } else {
        	// Reached after five failed attempts, counted 0 through 4.
        	mRegisterAttempts = 0;
        	// The run is over, so a later registerOnServer starts a new one.
        	mRegisterTask = null;
        	
        	// Quit a looping thread.
        	Looper.myLooper().quit();
        }
	}
	
	/**
	 * Cancels any pending register run and asks GCM to unregister; returns false only if that call
	 * throws, and the app server is not contacted here.
	 */
	public boolean unregisterGCM(Context ctx) {
		if (mRegisterTask != null) {
			mRegisterTask.cancel();
			mRegisterTask = null;
		}
		
		boolean success = true;
		
		try {
			GCMRegistrar.unregister(ctx);
		} catch (Exception e) {
			success = false;
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		
		return success;
	}
	
	/**
	 * Uses the same blocking Looper pattern as registeringOnServer, but makes a single attempt
	 * with no retry.
	 */
	public void unregisterOnServer(final Context context, String regId) {
		if (mUnregisterTask == null) {
			if (mRegisterTask != null) {
				mRegisterTask.cancel();
				mRegisterTask = null;
			}
			
			mUnregisterContext = context;
			if (ConferenceApp.isDebug()) { Log.d(TAG, "unregistering device (regId = " + regId + ")"); }
			
			final RemoteExecutorListener l = new RemoteExecutorListener() {
				@Override
				public void onSuccess(int taskId, int returnCode, String body) {
					if (ConferenceApp.isDebug()) { Log.d(TAG, "Successfully unregistered on server!"); }
					
					ConferenceApp.IS_ON_SERVER_REGISTERED = false;
					GCMRegistrar.setRegisteredOnServer(mUnregisterContext, false);
					// The context saved at the start of the run is the one passed to both calls.
					GCMRegistrar.onDestroy(mUnregisterContext);
					
					mUnregisterContext = null;
					mUnregisterTask = null;
					mUnregisterRequest = null;
					
					// Quit the handler's loop
					Looper.myLooper().quit();
				}
				
				// On failure the server-registered flags are left unchanged, and a later
				// unregisterOnServer starts a new run.
				@Override
				public void onError(int taskId, int returnCode, String error) {
					mUnregisterTask = null;
					// Quit the handler's loop
					Looper.myLooper().quit();

					Log.e(TAG, "Failed to unregister on server!");
				}
			};
			if (Looper.myLooper() == null) Looper.prepare();
			mUnregisterTask = new RemoteExecutor(l, UNREGISTER_TASK_ID, ConferenceApp.GCM_SERVER_URL, mUnregisterRequest);
			mUnregisterTask.start(true, false);
			Looper.loop();
		}
	}
}
