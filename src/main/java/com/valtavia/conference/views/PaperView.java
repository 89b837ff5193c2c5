/*
 * Lets the user browse papers in three states: PRE lists the paper types, MAIN lists the papers of
 * the chosen type, and SEARCH lists search hits, narrowed to that type when one is set. Clicks,
 * the back and search keys, action bar items and closing the search box change currentState,
 * previousState, currentType or currentOrder, then call fetchData. fetchData starts a DBQueryTask
 * whose listener binds an adapter only if the state still matches. Long-pressing a paper row
 * builds a context menu from a direct schedule query. The chosen item runs a callback task behind
 * a progress dialog, then toasts, requeries and sets or cancels the paper's alarm.
 */
package com.valtavia.conference.views;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.Alarm;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.BrowseActivity;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.adapters.CustomCursorAdapter;
import com.valtavia.conference.adapters.ThreeRowCursorAdapter;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.callback.AddScheduleItemCallback;
import com.valtavia.conference.db.callback.DBCallbackTask;
import com.valtavia.conference.db.callback.RemoveScheduleItemCallback;
import com.valtavia.conference.db.model.AuthorPaper;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Schedule;
import com.valtavia.conference.dialog.CustomProgressDialog;
import com.valtavia.conference.interfaces.IDBQueryListener;

public class PaperView extends SuperBrowseView implements AdapterView.OnItemClickListener {
    
    /**
     * Fragment tag under which onContextItemSelected shows the schedule progress dialog.
     */
    public static final String DIALOG_ADD_REMOVE_SCHEDULE = "paper_view_dialog_add_remove_schedule";
    
    private static final int bigIconResource = R.drawable.paper_icon_big;
    private static final int tabIconResource = R.drawable.paper_tab;
    private static final int tinyIconResource = R.drawable.paper_icon_tiny;
    private static final int titleResource = R.string.browse_paper_title;

    /**
     * Set to true just before a state change that plays an out-animation. The next PRE or MAIN
     * result then plays the matching in-animation once and clears the flag; SEARCH results never
     * animate.
     */
    private boolean animateIn;
    /**
     * Type picked in PRE. fetchData resets it to null in PRE; while it is null, MAIN fetches
     * nothing and a search covers all types.
     */
    private String currentType;
    /**
     * State to return to when the search box closes. It is saved each time the view enters SEARCH,
     * but not when back leaves MAIN for PRE.
     */
    private State previousState = State.PRE;
    /**
     * Shared by MAIN and SEARCH; only the action bar order items change it.
     */
    private Order currentOrder = Order.TITLE;
    /**
     * fetchData sets this before the query runs, and the listener reads it later when building the
     * adapter. It names the column the letter dividers group by: authors_names or title in MAIN,
     * lastname or title in SEARCH.
     */
    private String orderDividerCol;
    
    private enum Order {
        AUTHOR, TITLE
    }

    public PaperView(BrowseActivity parent) {
        super(parent);
    }
    
    @Override
    public int getBigIconResource() {
        return bigIconResource;
    }

    @Override
    public int getTabIconResource() {
        return tabIconResource;
    }

    @Override
    public int getTinyIconResource() {
        return tinyIconResource;
    }

    @Override
    public int getTitleResource() {
        return titleResource;
    }

    @Override
    public void keypadSwitchedOn(int viewHeight) {
        
    }
    
    @Override
    public void keypadSwitchedOff(int viewHeight) {

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before inflating because onPrepareMenu rebuilds it through this
        // method, and inflating again would duplicate the items.
        menu.clear();
        MenuInflater inflater = parent.getSupportMenuInflater();
        inflater.inflate(R.menu.paper_view_menu, menu);

        //sets order option checked according to current order
        switch (currentOrder) {
            case AUTHOR:
                menu.findItem(R.id.paperOrderByAuthor).setChecked(true);
                break;
            case TITLE:
                menu.findItem(R.id.paperOrderByTitle).setChecked(true);
                break;
            default:
                break;
        }

        //sets order option visibility according to current state
        switch (currentState) {
            // Ordering applies only to paper lists, so the order submenu is hidden while types are
            // listed.
            case PRE:
                menu.findItem(R.id.paperOrders).setVisible(false);
                break;
            case MAIN:
                menu.findItem(R.id.paperOrders).setVisible(true);
                break;
            case SEARCH:
                menu.findItem(R.id.paperOrders).setVisible(true);
                break;
            default:
                break;
        }
        
        return true;
    }
    
    @Override
    public boolean onPrepareMenu(Menu menu) {
        // Rebuilding the whole menu here is what lets invalidateOptionsMenu at the end of
        // fetchData refresh the check marks and the submenu visibility.
        return onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_home) {
            //back button clicked in action bar
            parent.finish();
        } else if (item.getItemId() == R.id.actionBarSearch) {
            //search button clicked in action bar
            if (currentState != State.SEARCH) {
                // previousState is saved so that onSearchBoxClosed can return to PRE or MAIN. When
                // a search is already open, returning false leaves the item unconsumed.
                previousState = currentState;
                currentState = State.SEARCH;
                parent.showSearchBox();
            } else {
                return false;
            }
        } else if (item.getItemId() == R.id.paperOrderByTitle) {
            //order by title clicked in action bar
            currentOrder = Order.TITLE;
            // The list is refetched in the new order. During a search the stored searchTerm is
            // reused; otherwise fetchData gets null and lists by the current state.
            switch (currentState) {
                case SEARCH:
                    fetchData(searchTerm);
                    break;
                default:
                    fetchData(null);
                    break;
            }
        } else if (item.getItemId() == R.id.paperOrderByAuthor) {
            //order by author clicked in action bar
            currentOrder = Order.AUTHOR;
            // Same refetch as for title order, after switching to AUTHOR.
            switch (currentState) {
                case SEARCH:
                    fetchData(searchTerm);
                    break;
                default:
                    fetchData(null);
                    break;
            }
        } else {
            return false;
        }
        
        return true;
    }
    
    @Override
    protected void fetchData(Object searchTerms) {
        // Entry into SEARCH is decided by the searchTerm field, while the SEARCH query below uses
        // the searchTerms argument. onSearchBoxClosed clears the field so this check does not pull
        // the view back into a search.
        if (searchTerm != null && currentState != State.SEARCH) {
            previousState = currentState;
            currentState = State.SEARCH;
        }

        switch (currentState) {
            case PRE:
                // Clearing the type means a search started from the type list is not narrowed by
                // type.
                currentType = null;

                //gets paper types
                DBQueryTask task = Paper.createGetPaperTypesTask();
                task.addListener(new IDBQueryListener<Cursor>() {

                    @Override
                    public void onQueryFinished(Cursor result) {
                        // A result that arrives after the user has moved to another state is
                        // dropped, so it cannot replace the list now shown.
                        if (currentState == State.PRE) {
                            resetCursor(result);
                            //reuse CustomCursorAdapter to show the type name in each row view
                            setAdapter(new CustomCursorAdapter(parent, result, null, null, "type"));

                            // After back leaves MAIN with a right-out animation, this plays the
                            // left-in once.
                            if (animateIn) {
                                animateIn = false;

                                animateLeftIn();
                            }
                        }
                    }
                });
                task.execute(adapter);
                break;
            case MAIN:
                //check if current type is null (and thus invalid)
                if (currentType == null) {
                    // Without a type the MAIN query has nothing to filter on, so nothing is
                    // fetched; the menu is still invalidated below.
                    break;
                }

                //set paper order string
                String orderString;
                // COLLATE NOCASE makes the sort ignore letter case, so "apple" sorts before
                // "Banana". The default branch falls back to title order.
                switch (currentOrder) {
                    case AUTHOR:
                        orderString = "authors_names COLLATE  NOCASE  ASC ";
                        orderDividerCol = "authors_names";
                        break;
                    case TITLE:
                        orderString = "paper.title COLLATE  NOCASE  ASC ";
                        orderDividerCol = "title";
                        break;
                    default:
                        currentOrder = Order.TITLE;
                        orderString = "paper.title COLLATE  NOCASE  ASC ";
                        orderDividerCol = "title";
                        break;
                }

                //get paper list
                task = Paper.createGetPapersByTypeTask(currentType, orderString);
                task.addListener(new IDBQueryListener<Cursor>() {

                    @Override
                    public void onQueryFinished(Cursor result) {
                        // Same stale-result guard as in PRE. The right-in animation plays after a
                        // type was picked in PRE.
                        if (currentState == State.MAIN) {
                            resetCursor(result);
                            // The divider letters come from orderDividerCol as it was set when
                            // this query was started.
                            setAdapter(new ThreeRowCursorAdapter(parent, result, CustomCursorAdapter.DIVIDER.LETTER, orderDividerCol, "title", "event_title", "location", "authors_names", "in_schedule", "in_readlist", "voted_for", "rated", "winner", "nominee", "host"));

                            if (animateIn) {
                                animateIn = false;

                                animateRightIn();
                            }
                        }
                    }
                });
                task.execute(adapter);

                break;
            case SEARCH:
                //set order string
                String searchOrderString;
                // Author order here sorts by person.lastname and uses no NOCASE collation, unlike
                // MAIN. Under SQLite's default binary collation, "Zeta" therefore sorts before
                // "alpha".
                switch (currentOrder) {
                    case AUTHOR:
                        searchOrderString = "person.lastname ASC";
                        orderDividerCol = "lastname";
                        break;
                    case TITLE:
                        searchOrderString = "paper.title ASC";
                        orderDividerCol = "title";
                        break;
                    default:
                        currentOrder = Order.TITLE;
                        searchOrderString = "paper.title ASC";
                        orderDividerCol = "title";
                        break;
                }

                // Empty means no type filter, which is what a search from the type list gets,
                // since PRE clears currentType.
                String condition = "";

                // For example, a type it's becomes the literal 'it''s', because sqlEscapeString
                // doubles embedded single quotes.
                if (currentType != null) {
                    //type value is escaped and quoted as an SQL literal
                    condition = "paper.type = " + DatabaseUtils.sqlEscapeString(currentType);
                }

                // searchTerms is cast to String, so callers must pass a String or null.
                task = AuthorPaper.createGetPapersBySearchTask((String) searchTerms, searchOrderString, condition);
                task.addListener(new IDBQueryListener<Cursor>() {

                    @Override
                    public void onQueryFinished(Cursor result) {
                        if (currentState == State.SEARCH) {
                            resetCursor(result);
                            setAdapter(new ThreeRowCursorAdapter(parent, result, CustomCursorAdapter.DIVIDER.LETTER, orderDividerCol, "title", "event_title", "location", "authors_names", "in_schedule", "in_readlist", "voted_for", "rated", "winner", "nominee", "host"));
                        }
                    }
                });
                task.execute(adapter);

                break;
            default:
                break;
        }
        
        //need to call this to update option menu visibility when state is changed
        parent.invalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Inside this method parent is the clicked AdapterView, shadowing the activity field;
        // startDetailActivity uses the field.
        switch (currentState) {
            case PRE:
                animateLeftOut();
                animateIn = true;

                //set currentType according to selection
                currentData.moveToPosition(position);
                // The type is read from the clicked row of currentData before the state changes.
                // getColumnIndexOrThrow throws if the cursor has no type column.
                currentType = currentData.getString(currentData.getColumnIndexOrThrow("type"));

                //change current state
                previousState = currentState;
                currentState = State.MAIN;

                //fetch data
                fetchData(null);
                break;
            case MAIN:
                //get paper id
                currentData.moveToPosition(position);
                // Rows in MAIN and SEARCH both carry an _id column, which is passed on as a
                // string.
                String paper_id = currentData.getString(currentData.getColumnIndexOrThrow("_id"));

                //start detail activity
                startDetailActivity(paper_id);
                break;
            case SEARCH:
                //get paper id
                currentData.moveToPosition(position);
                paper_id = currentData.getString(currentData.getColumnIndexOrThrow("_id"));

                //start detail view
                startDetailActivity(paper_id);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSearchBoxClosed() {
        // Restores the state held before the search. Clearing searchTerm before refetching keeps
        // fetchData from switching straight back into SEARCH.
        currentState = previousState;
        searchTerm = null;
        fetchData(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //if back button pressed
            switch (currentState) {
                case PRE:
                    //if view is in empty state, close the activity
                    parent.finish();
                    
                    return true;
                case MAIN:
                    //if view is in 'paper list' state, hide the paper list
                    animateRightOut();
                    // Makes the coming type-list load slide in from the left. previousState is
                    // left unchanged.
                    animateIn = true;
                    
                    //change current state
                    currentState = State.PRE;
                    
                    //fetch data
                    fetchData(null);
                    
                    return true;
                case SEARCH:
                    //close search box
                    parent.hideSearchBox(true);
                    
                    // Only the search box is hidden here; this branch does not change the state.
                    return true;
                default:
                    break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            //if search button pressed
            if (currentState != State.SEARCH) {
                //if current state is not 'search'
                
                //change current state
                previousState = currentState;
                // Same entry into SEARCH as the action bar button. A search key pressed during a
                // search falls through to false.
                currentState = State.SEARCH;
                
                //show search box
                parent.showSearchBox();
                
                return true;
            }
        }
        
        // Returning false leaves the key to other handlers.
        return false;
    }
    
    @Override
    protected void startDetailActivity(String id) {
        Intent i = new Intent(parent, PaperDetailActivity.class);
        //pass the paper_id of the selected paper
        i.putExtra(PaperDetailActivity.ID, id);
        parent.startActivity(i);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        //context menu only applies to paper rows, not to type rows
        if (currentState == State.MAIN || currentState == State.SEARCH) {
            android.view.MenuInflater inflater = parent.getMenuInflater();
            inflater.inflate(R.menu.browse_item_context_menu, menu);

            //moves to the current paper, for which context menu was long-clicked
            currentData.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

            //get the id of the selected paper
            int paperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));

            //check if paper is already in my schedule or not

            DBAdapter tmpAdapter = DBAdapter.getInstance();
            // The schedule check is a direct rawQuery on the calling thread rather than a
            // DBQueryTask, so the menu is adjusted before this method returns.
            SQLiteDatabase db = tmpAdapter.getDB();

            Cursor result = db.rawQuery(Schedule.buildPaperInScheduleQuery(), new String[]{Integer.toString(paperID)});
            // Exactly one readable row decides the case by its paper_id. For example, 12 hides Add
            // and 0 hides Remove. No row or several rows hide Remove, treating the paper as not
            // scheduled.
            if (result.getCount() == 1 && result.moveToFirst()) {

                int isInMySchedule = result.getInt(result.getColumnIndexOrThrow("paper_id"));

                //if it is found that paper is already in schedule remove the add option, otherwise remove the remove option
                if (isInMySchedule > 0) {
                    menu.findItem(R.id.browseAddToSchedule).setVisible(false);
                } else {
                    menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
                }
            } else {
                menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
            }

            // The cursor is closed here because it is not handed to an adapter.
            result.close();
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The dialog is shown before any task starts and is dismissed only from a task listener.
        final DialogFragment dialog = new CustomProgressDialog(R.string.progressdialog_add_remove_schedule_title, item.getItemId() == R.id.browseAddToSchedule ? R.string.progressdialog_add_to_schedule_msg : R.string.progressdialog_remove_from_schedule_msg, true);
        dialog.show(parent.getSupportFragmentManager(), DIALOG_ADD_REMOVE_SCHEDULE);

        boolean result = false;

        if (item.getItemId() == R.id.browseAddToSchedule) {

            currentData.moveToPosition(info.position);
            // paperID is final so the listener can still use it for the alarm after the task
            // finishes.
            final int paperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));

            // The schedule change runs as a task. Its listener dismisses the dialog, shows the
            // outcome, requeries the list and sets the alarm when the paper was added.
            DBCallbackTask addTask = new DBCallbackTask(new AddScheduleItemCallback(paperID, false));
            addTask.addListener(new IDBQueryListener<Boolean>() {

                @Override
                public void onQueryFinished(Boolean result) {
                    // Dismissal comes first, so the dialog closes whether the add succeeded or
                    // failed.
                    dialog.dismiss();

                    //Toast msg
                    Toast.makeText(parent, result ? R.string.toast_add_to_schedule : R.string.toast_add_to_schedule_failed, Toast.LENGTH_SHORT).show();

                    //refreshes data to reflect the change
                    currentData.requery();

                    //Add an alarm for this paper, once it is in the schedule
                    if (result)
                        Alarm.schedulePaperAlarm(parent, adapter, paperID + "", null);
                }
            });

            //callback task for background process
            addTask.execute(adapter);

            // Returns true once the task has been started, whatever its later outcome.
            result = true;
        } else if (item.getItemId() == R.id.browseRemoveFromSchedule) {

            currentData.moveToPosition(info.position);
            final int paperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));

            // Unlike the add path, the paper's alarm is cancelled right after this task is started
            // rather than in its listener, so it is cancelled even when removal fails.
            DBCallbackTask removeTask = new DBCallbackTask(new RemoveScheduleItemCallback(paperID, false));
            removeTask.addListener(new IDBQueryListener<Boolean>() {

                @Override
                public void onQueryFinished(Boolean result) {
                    // As with adding, the dialog is dismissed before the toast and requery.
                    dialog.dismiss();

                    //Toast msg
                    Toast.makeText(parent, result ? R.string.toast_remove_from_schedule : R.string.toast_remove_from_schedule_failed, Toast.LENGTH_SHORT).show();

                    //refreshes data to reflect the change
                    currentData.requery();
                }
            });

            //callback task for background process
            removeTask.execute(adapter);

            //Cancel the alarm for this paper
            Alarm.cancelPaperAlarm(parent, adapter, paperID + "", null);

            result = true;
        }

        // Returning false for any other item lets the caller try other handlers.
        return result;
    }
}
