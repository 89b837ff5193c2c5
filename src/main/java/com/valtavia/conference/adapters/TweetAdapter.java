/*
 * Shows a list of twitter4j tweets, building each row from the tweet_item layout. getView fills
 * the texts and stores the tweet's hashtags as the row's tag. It also sets the row's view id from
 * the tweet id, and both of these are read later: the tag by the long-click listener and the id by
 * the picture callback. Profile pictures are downloaded on a new thread, posted back through a
 * Handler, cached per user name, and applied only if the row still shows the same tweet.
 * clearBitmaps recycles and empties that cache.
 */
package com.valtavia.conference.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavia.conference.R;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.views.HashTagView;
import com.valtavia.conference.views.HashTweetView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Tweet;

public class TweetAdapter extends ArrayAdapter<Tweet> {
    
    private static final String TAG = TweetAdapter.class.getSimpleName();
    /**
     * Profile pictures keyed by sender user name; they are written inside the Handler callback and
     * read in getView.
     */
    private final ConcurrentHashMap<String, Bitmap> pictures = new ConcurrentHashMap<String, Bitmap>(15);
    private final LayoutInflater inflater = LayoutInflater.from(getContext());
    /**
     * Matches only ASCII letters and digits after '#', so "#foo_bar" yields "#foo".
     */
    private static final String HASHTAG_PATTERN = "#[a-zA-Z0-9]+";

    public TweetAdapter(Context context, int textViewResourceId,
            List<Tweet> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as is, so every element below is reset or overwritten for the
        // new tweet.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.tweet_item, null);
        }
        
        final Tweet tweet = getItem(position);

        // get the list of hashtags in the tweet
        convertView.setTag( getHashTags(convertView, tweet.getText()));
              
        // The cast keeps only the low 32 bits of the tweet id; for example, 4294967297 becomes 1.
        // This int serves as the row identity that the picture callback checks.
        final int tweetId = (int) tweet.getId();
        convertView.setId(tweetId);
        
        final String user = tweet.getFromUser();
        ((TextView) convertView.findViewById(R.id.fromUser)).setText(user);

        final ImageView imgView = ((ImageView) convertView.findViewById(R.id.profileImage)); 
        // Clears any picture left by a recycled row while the new one is looked up or loaded.
        imgView.setImageBitmap(null);
        
        // Checking if pictures contains
        // The profile image so we don't need to download it again.
        final View v = convertView;
        
        if (pictures.containsKey(user))
        {
            imgView.setImageBitmap(pictures.get(user));
        }
        else
        {
            // A Handler built with no arguments is tied to the Looper of the thread calling
            // getView, so the posted Runnable runs on that thread.
            final Handler handler = new Handler();
            new Thread(new Runnable()
            {
                public void run()
                {
                    // Runs on the worker thread, with the picture size taken in pixels from the
                    // twitter_item_picture_size dimension.
                    final Bitmap bmp = Util.loadBitmap(tweet.getProfileImageUrl(), getContext().getResources().getDimensionPixelSize(R.dimen.twitter_item_picture_size));

                    // Updating the UI, adding the profile
                    // image to the list item.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            // A null result caches nothing, so the next getView for this user
                            // starts another download.
                            if (bmp != null)
                            {
                                pictures.put(user, bmp);
                                
                                // While the download ran, the row may have been recycled for
                                // another tweet and given a different id; the picture is then only
                                // cached, not shown.
                                if (tweetId == v.getId()) {
                                    imgView.setImageBitmap(bmp);
                                }
                            }
                        }
                    });
                }
            }).start();
        }
        
        // The recipient appears with an "@" prefix, or the view is hidden so a recycled row drops
        // an earlier recipient.
        if(tweet.getToUser() != null) {
            ((TextView) convertView.findViewById(R.id.toUser)).setText("@"+tweet.getToUser());
            convertView.findViewById(R.id.toUser).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.toUser).setVisibility(View.GONE);
        }
        
        ((TextView) convertView.findViewById(R.id.createdAt)).setText(tweet.getCreatedAt().toLocaleString());
        ((TextView) convertView.findViewById(R.id.tweetText)).setText(tweet.getText());
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into links.
        Linkify.addLinks(((TextView) convertView.findViewById(R.id.tweetText)), Linkify.ALL);
        
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            
            public boolean onLongClick(View v) {
                // The row's grandparent decides who shows the context menu; the listener receives
                // the hashtag list stored in the row's tag. Returning false when the grandparent
                // is neither type leaves the long click unconsumed.
                ViewParent tweetView = v.getParent().getParent();
                boolean ok = false;
                if(tweetView instanceof HashTweetView) {
                    ((HashTweetView) tweetView).triggerContextMenu(v, (ArrayList<String>) v.getTag());
                    ok = true;
                } else if(tweetView instanceof HashTagView) {
                    ((HashTagView) tweetView).triggerContextMenu(v, (ArrayList<String>) v.getTag());
                    ok = true;
                }
                return ok;
            }
        });   
        
        return convertView;
    }

    
    private ArrayList<String> getHashTags(View v, String text)
    {
        // The pattern is compiled on every call. A text without hashtags yields an empty list, not
        // null.
        ArrayList<String> tags = new ArrayList<String>(0);
        Pattern p = Pattern.compile(HASHTAG_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        while(m.find()) {
            tags.add(m.group());
        }
        return tags;
    }
    
    /**
     * Recycled bitmaps can no longer be drawn, so this belongs where the list stops displaying
     * them.
     */
    public void clearBitmaps() {
        final Iterator<String> itr = pictures.keySet().iterator();
        while(itr.hasNext()) {
            Bitmap bmp = pictures.get(itr.next());
            if(bmp != null) {
                bmp.recycle();
            }
            // Removing through the key-set iterator removes the entry from the map itself, leaving
            // the cache empty at the end.
            itr.remove();
        }
    }
}
