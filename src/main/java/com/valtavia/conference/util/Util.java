/*
 * Static helpers for the app: a persistent per-device ID, MD5 hex hashing, form POSTs, network
 * checks, downsampled image downloads, action bar and font styling, and a check against the
 * server's database version. The ID and the loaded font are kept in static fields, so each is
 * computed once per process and then reused.
 */
package com.valtavia.conference.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class Util {

	private static final String TAG = "Util"; // class name for logging
	// Shared preferences key
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	/**
	 * Filled by getUserID on its first call; later calls return it without reading preferences.
	 */
	private static String uniqueID = null;
	/**
	 * Created from the assets the first time applyLightFont reaches a TextView, then shared by
	 * every later call.
	 */
	private static Typeface fontLight;

	/**
	 * The lookup falls through, in order, to the memory cache, the saved preference, the hashed
	 * device ID, and a random UUID. Any newly made value is saved, so the ID stays the same across
	 * restarts.
	 */
	public static String getUserID(Context context) {
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					uniqueID = tm.getDeviceId();
					// A null device ID hashes to "", which the next check treats as empty, so a
					// UUID is used instead.
					uniqueID = Util.generateMD5Hash(uniqueID);
				}
				if (!isNotNullOrEmpty(uniqueID)) {
					uniqueID = UUID.randomUUID().toString();
				}
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}

	public static String generateMD5Hash(String argumentString) {
		return generateMD5Hash(argumentString, null);
	}

	/**
	 * A null or blank salt counts as no salt; a non-blank one is put before the input. A null
	 * input returns "", and so does a missing MD5 algorithm, because the exception comes before
	 * any hex is added.
	 */
	public static String generateMD5Hash(String argumentString, String salt) {
		if (argumentString == null) {
			return "";
		}
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			argumentString = ((!isNotNullOrEmpty(salt)) ? "" : salt)
					+ argumentString;
			md5.update(argumentString.getBytes());
			byte[] digest = md5.digest();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF maps the signed byte to 0..255: byte -1 gives "ff", and byte
				// 10 gives "a", which is padded to "0a". A 16-byte digest therefore gives 32 hex
				// characters.
				String temp = Integer.toHexString(0xFF & digest[i]);
				if (temp.length() == 1) {
					hexString.append('0');
				}
				hexString.append(temp);
			}
		} catch (NoSuchAlgorithmException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return hexString.toString();
	}
	
	/**
	 * Returns true only when the server answers with 200. Any exception is logged and gives false,
	 * and the connection is closed in every case. The body is sent as UTF-8 exactly as given, so
	 * the caller must already have form-encoded it.
	 */
	public boolean sendPostData(Context ctx, String url, String postData) {
		boolean status = false;
		HttpURLConnection conn = null;
		try {
			final URL urlToRequest = new URL(url);
			conn = (HttpURLConnection) urlToRequest.openConnection();
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			conn.connect();

			OutputStream os = conn.getOutputStream();
			byte[] buff = postData.getBytes("UTF8");
			os.write(buff);
			os.flush();
			os.close();

			Log.d(TAG, "responseCode: " + conn.getResponseCode());
			
			// check for response code
			status = (HttpURLConnection.HTTP_OK == conn.getResponseCode());
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return status;
	}


	/**
	 * Whitespace-only text counts as empty: "  " gives false.
	 */
	public static boolean isNotNullOrEmpty(String text) {
		return text != null && !"".equals(text.trim());
	}

	public static boolean isNullOrEmpty(String text) {
		return !isNotNullOrEmpty(text);
	}

	/**
	 * Roaming counts as no connection, even when the network is connected.
	 */
	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected()
				&& !networkInfo.isRoaming();
	}

	/**
	 * Makes two requests to the same URL. The first reads only the image size, to choose a
	 * power-of-two sample size. The second decodes the scaled bitmap. The result is null on any
	 * I/O failure.
	 */
	public static Bitmap loadBitmap(String url, int maxSize) {
		Bitmap srcBitmap = null;
		InputStream in = null;

		try {
			URL urlToRequest = new URL(url);
			// First decode with inJustDecodeBounds=true to check dimensions
			in = new FlushedInputStream(urlToRequest.openConnection()
					.getInputStream());
			final BitmapFactory.Options options = new BitmapFactory.Options();

			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);

			// Calculate inSampleSize
			int inSampleSize = 1;
			if (options.outHeight > maxSize || options.outWidth > maxSize) {
				int maxDim = Math.max(options.outHeight, options.outWidth);
				// Example: maxSize 500 and a largest side of 1200 give a ratio of 0.4167. Its log
				// in base 0.5 is 1.26, which rounds up to 2, so the sample size is 2^2 = 4 and the
				// decoded side is 300.
				inSampleSize = (int) Math.ceil(Math.log((double) maxSize / maxDim)
						/ Math.log(0.5));
				inSampleSize = (int) Math.pow(2, inSampleSize);
			}

			// The bounds pass used up the stream, so a new connection is opened for the real
			// decode.
			in.close();

			in = new FlushedInputStream(urlToRequest.openConnection()
					.getInputStream());
			final BitmapFactory.Options newOptions = new BitmapFactory.Options();
			newOptions.inSampleSize = inSampleSize; // Set inSampleSize
			// Decode bitmap with inSampleSize set
			srcBitmap = BitmapFactory.decodeStream(in, null, newOptions);
		} catch (MalformedURLException e) {
			Log.i(TAG, "Could not load Image from Url: " + url);
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.i(TAG, "Could not load Image from Url: " + url);
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
		return srcBitmap;
	}

	public static void setActionBarTitle(Context ctx, ActionBar ab, int titleId) {
		setActionBarTitle(ctx, ab, ctx.getResources().getString(titleId));
	}

	/**
	 * Replaces all display options with only DISPLAY_SHOW_CUSTOM, so the standard title is hidden
	 * and the inflated TextView shows the text instead.
	 */
	public static void setActionBarTitle(Context ctx, ActionBar ab, String title) {
		LayoutInflater inflator = LayoutInflater.from(ctx);
		TextView tvTitle = (TextView) inflator.inflate(
				R.layout.actionbar_custom_title, null);
		// ActionbarTitle
		tvTitle.setText(title);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(tvTitle);
	}

	public static void setActionBarCustomView(ActionBar ab, View view) {
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(view, params);
	}

	/**
	 * Walks the view tree recursively: a TextView gets the font, a ViewGroup passes it on to each
	 * child, and any other view is left as it is.
	 */
	public static void applyLightFont(View v) {
		if (v instanceof TextView) {
			if (fontLight == null) {
				fontLight = Typeface.createFromAsset(v.getContext()
						.getApplicationContext().getAssets(),
						"FuturaRenner-Light.otf");
			}
			((TextView) v).setTypeface(fontLight);
		} else if (v instanceof ViewGroup) {
			applyLightFont((ViewGroup) v);
		}
	}

	public static void applyLightFont(ViewGroup rootView) {
		int childCount = rootView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			applyLightFont(rootView.getChildAt(i));
		}
	}
	
	/**
	 * Reads the remote file as text and parses it as an integer; it returns true only if that
	 * number is greater than DATABASE_VERSION. A network failure throws IOException, and a body
	 * that is not a plain integer throws NumberFormatException.
	 */
	public static boolean isDBUpgradeAvailable() throws IOException{
		boolean status = false;
		
		String upgradeDBUrlStr = ConferenceApp.getContext().getString(R.string.config_db_location) + ConferenceApp.getContext().getString(R.string.config_db_version_filename);
		int currentDBVersion = DBAdapter.DATABASE_VERSION;
		URL upgradeDBUrl = new URL(upgradeDBUrlStr);
		int newDBVersion = Integer.parseInt(IOUtils.toString(upgradeDBUrl, "UTF-8"));

		if (ConferenceApp.isDebug()) {
			Log.d(TAG, "Current DB version according to server: " + newDBVersion);
		}
		
		if(currentDBVersion < newDBVersion) {
			status = true;
		}
		
		return status;
	}


	/**
	 * Makes skip keep going until n bytes are skipped or the end of the stream is reached, instead
	 * of stopping after one short skip.
	 */
	private static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// When the wrapped skip makes no progress, one byte is read to tell whether the
				// stream has ended or is only stalled.
				if (bytesSkipped == 0L) {
					int bit = read();
					if (bit < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

}
