/*
 * Shows one push message and its creation time, both taken from the launching intent's extras.
 */
package com.valtavia.conference.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valtavia.conference.R;
import com.valtavia.conference.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PushMessageActivity extends SherlockFragmentActivity {

   public static final String TAG = "SingleEventActivity";
   public static final String EXTRA_PUSH_MSG = "extra_push_msg";
   public static final String EXTRA_PUSH_TIME = "extra_push_time";
   
   /**
    * Formats with the device's default locale and time zone.
    */
   private static final SimpleDateFormat mFormatter = new SimpleDateFormat("EEE, dd MMM yyyy, HH:mm");

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Util.setActionBarTitle(this, getSupportActionBar(), R.string.push_msg_title);
      setContentView(R.layout.push_message);
      
      Bundle pBundle = getIntent().getExtras();
      long pushTime = pBundle.getLong(EXTRA_PUSH_TIME, 0);
      // A missing message shows as empty text.
      String pushMsg = pBundle.getString(EXTRA_PUSH_MSG, "");

      TextView tv = (TextView) findViewById(R.id.pushCreatedAt);
      // The extra holds seconds, so it is multiplied by 1000 to get Date's milliseconds; a missing
      // time falls back to 0.
      Date pDate = new Date(pushTime*1000);
      tv.setText(mFormatter.format(pDate));
      tv = (TextView) findViewById(R.id.pushMsg);
      tv.setText(pushMsg);
   }
}
