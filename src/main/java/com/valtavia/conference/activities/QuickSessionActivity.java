/*
 * Shows two lists of sessions: those under way now and those starting within the next half hour.
 * Each list is built by hand as rows in a LinearLayout. Each fetch stamps the shared currentTime
 * field, clears its list and runs an asynchronous query through the shared DBAdapter. The query
 * listener then rebuilds that list from the cursor and closes the cursor. onResume starts a fetch
 * only for a list that is still empty, while the refresh menu item refetches both, and tapping a
 * row opens the paper detail screen for that row's database id.
 */
package com.valtavia.conference.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.util.date.DateUtils;

import java.util.Calendar;

public class QuickSessionActivity extends SherlockFragmentActivity {
	
	/**
	 * Passed unchanged as the limit argument to both query factories.
	 */
	private static final String MAX_SESSIONS = null;

	/**
	 * Sorts by start time, then end time, then title ignoring case. Sessions with the same start
	 * appear earliest-ending first, then alphabetically.
	 */
	private static final String ORDER_STRING = "paper.start_time ASC , paper.end_time ASC , paper.title COLLATE  NOCASE  ASC ";
							
	private LinearLayout happeningNowList;
	private LinearLayout comingUpList;
	
	/**
	 * Shared by both fetches; each overwrites it just before building its query, so each query
	 * reads the time of its own fetch call.
	 */
	private long currentTime;
	
	private DBAdapter adapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Util.setActionBarTitle(this, getSupportActionBar(), R.string.quick_sessions_title);
        
        // The adapter must be set before onResume runs, because both fetches pass it to
        // task.execute.
        validateAdapter();
        
        setContentView(R.layout.quicksessions);

        //get reference to the list views on the screen
        happeningNowList = (LinearLayout) findViewById(R.id.happeningNowList);
        // The lists are filled in onResume rather than here; onResume runs right after onCreate as
        // well as on each return to the screen.
        comingUpList = (LinearLayout) findViewById(R.id.comingUpList);
    }
    
    /**
     * Takes a fresh timestamp and empties the list before querying. Rows are only appended when
     * the asynchronous result arrives, into the list emptied again then.
     */
    private void fetchHappeningNowData() {
    	updateCurrentTime();
    	//clear the list
    	clearList(happeningNowList);
    	//do the request
        DBQueryTask task = Paper.createGetHappeningNowPapersTask( currentTime, MAX_SESSIONS, ORDER_STRING );
        task.addListener(new IDBQueryListener<Cursor>() {

			@Override
			public void onQueryFinished(Cursor result) {
				LayoutInflater inflater = getLayoutInflater();
				
				// A refresh tapped again before this result clears the list once more here, so
				// each row shows once.
				clearList(happeningNowList);
				// An empty cursor falls to the else branch, which shows the no-result view instead
				// of rows.
				if( result.moveToFirst() ) {
					while ( !result.isAfterLast() ) {
						View item = inflater.inflate(R.layout.three_row_list_item, null);
						
						((TextView) item.findViewById(R.id.listItemTitle)).setText( result.getString( result.getColumnIndexOrThrow("title")) );
						
						((TextView) item.findViewById(R.id.listItemSubtitle)).setText( result.getString( result.getColumnIndexOrThrow("location")) );
						
						((TextView) item.findViewById(R.id.listItemDetailLeft)).setText( 
								DateUtils.getHourString( result.getLong( result.getColumnIndexOrThrow("start_time")), 
												result.getLong(result.getColumnIndexOrThrow("end_time")), true, false) );
						
						//get host
				        if(ConferenceApp.isHostTagAvailable()) {
				        	// The color bar becomes visible only when host tags are enabled and
				        	// the row's host id resolves to a host. Otherwise it keeps the
				        	// visibility set in the row layout.
				        	ConferenceApp.Host host = ConferenceApp.getHostById( result.getString( result.getColumnIndexOrThrow("host")) );
				        	if(host != null) {
				        		View bar = item.findViewById(R.id.listItemColorBar);
				        		bar.setBackgroundColor(host.color);
				        		bar.setVisibility(View.VISIBLE);
				        	}
				        }

						// The paper's _id is stored as the view id so the click handler below can
						// recover it; it is turned back into a string for the detail intent.
						item.setId( result.getInt(result.getColumnIndexOrThrow("_id")) );
						
						item.setClickable(true);
						item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String id = String.valueOf( v.getId() );
								startDetailActivity(id);
							}
							
						});
						
						happeningNowList.addView(item);
						
						// A border view follows every row, including the last one.
						View border = inflater.inflate( R.layout.list_item_border_view, happeningNowList, false );
						
						happeningNowList.addView(border);
						
						result.moveToNext();
					}
				} else {
					happeningNowList.addView( inflater.inflate(R.layout.no_result, null ) );
				}
				
				// The cursor is not handed to any adapter, so it can be closed as soon as the
				// views are built.
				result.close();
			}
        	
        });
        task.execute(adapter);
    }
    
    private void fetchComingUpData() {

        // The window is 1800000 ms, which is 30 × 60 × 1000. With currentTime at 10:00:00, the
        // query receives a maximum start time of 10:30:00.
        updateCurrentTime();
        //clear the list
        clearList(comingUpList);
        
        //sessions starting within the next 30 minutes
        long maxStartTime = currentTime + 1800000L;

        //do the request
        DBQueryTask task = Paper.createGetUpcomingPapersTask(currentTime, maxStartTime, MAX_SESSIONS, ORDER_STRING);
        task.addListener(new IDBQueryListener<Cursor>() {

			@Override
			public void onQueryFinished(Cursor result) {
				LayoutInflater inflater = getLayoutInflater();
				// Clears again when the result lands, as the happening-now listener does, so
				// overlapping refreshes do not stack rows in this list either.
				clearList(comingUpList);
				
				if( result.moveToFirst() ) {
					while ( !result.isAfterLast() ) {
						View item = inflater.inflate(R.layout.three_row_list_item, null);
						
						((TextView) item.findViewById(R.id.listItemTitle)).setText( result.getString(result.getColumnIndexOrThrow("title")) );
						
						((TextView) item.findViewById(R.id.listItemSubtitle)).setText( result.getString(result.getColumnIndexOrThrow("location")) );
						
						((TextView) item.findViewById(R.id.listItemDetailLeft)).setText( 
								DateUtils.getHourString( result.getLong( result.getColumnIndexOrThrow("start_time")),
												result.getLong(result.getColumnIndexOrThrow("end_time")), true, false) );
						
						//get host
				        if(ConferenceApp.isHostTagAvailable()) {
				        	ConferenceApp.Host host = ConferenceApp.getHostById( result.getString( result.getColumnIndexOrThrow("host")) );
				        	if(host != null) {
				        		View bar = item.findViewById(R.id.listItemColorBar);
				        		bar.setBackgroundColor(host.color);
				        		bar.setVisibility(View.VISIBLE);
				        	}
				        }

						item.setId( result.getInt(result.getColumnIndexOrThrow("_id")) );
						
						item.setClickable(true);
						item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String id = String.valueOf( v.getId() );
								startDetailActivity(id);
							}
							
						});
						
						comingUpList.addView(item);
						
						View border = inflater.inflate( R.layout.list_item_border_view, comingUpList, false );
						
						comingUpList.addView(border);
						
						result.moveToNext();
					}
				} else {
					// An empty result still leaves one child in the list, so onResume will not
					// refetch it.
					comingUpList.addView( inflater.inflate(R.layout.no_result, null ) );
				}
				result.close();
			}
        });
        task.execute(adapter);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
            return super.onCreateView(name, context, attrs);
    }
    
    
    /**
     * Removes rows, borders and any no-result view alike.
     */
    private void clearList( LinearLayout list ) {
    
    	list.removeAllViews();
    	
    }
    
    /**
     * Passes the id as a string extra under PaperDetailActivity.ID.
     */
    public void startDetailActivity( String id ) {
        Intent myIntent = new Intent(this, PaperDetailActivity.class);
		myIntent.putExtra(PaperDetailActivity.ID, id );
		this.startActivity(myIntent);    	
    }
    
    private void updateCurrentTime() {
    	// Wall-clock time in milliseconds since the epoch.
    	currentTime = Calendar.getInstance().getTimeInMillis();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.quick_session_menu, menu);
    	
    	return true;
    }

    @Override
	public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = true;
        // Unhandled items return false so the framework can try other handlers.
        if (item.getItemId() == R.id.menu_home) {
            finish();
        } else if (item.getItemId() == R.id.qs_shuffle) {
        	// Both lists refresh, each against its own fresh timestamp taken a moment apart.
        	fetchHappeningNowData();
        	fetchComingUpData();
        } else {
            result = false;
        }
        return result;
    }   
    
	@Override
	public void onResume() {
		super.onResume();
		
		// Only a list with no children is fetched, so returning from the detail screen keeps the
		// existing rows without querying again.
		if( happeningNowList.getChildCount() < 1  )
			fetchHappeningNowData();

		if( comingUpList.getChildCount() < 1 )
			fetchComingUpData();
		
	}
	
	/**
	 * Looks up the singleton only once per activity instance.
	 */
	private void validateAdapter() {
		if( adapter == null )
			adapter = DBAdapter.getInstance();
	}
}
