/*
 * Shows one person's detail screen: name, affiliation, their papers and the events they take part
 * in, with their distinct roles. On creation it reads the person id from the launching intent,
 * sets the layout, then starts two database query tasks built from that id on the shared
 * DBAdapter. Each task's listener fills views from its cursor and then closes it. Both listeners
 * write the name and affiliation, and each appends one row view plus one border view per cursor
 * row to its own LinearLayout. Tapping a row opens the matching session or paper screen with that
 * row's id as a string extra.
 */
package com.valtavia.conference.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.valtavia.conference.db.model.AuthorPaper;
import com.valtavia.conference.db.model.EventPerson;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PersonDetailActivity extends SherlockFragmentActivity {
    /**
     * Intent extra key holding the person id as a string; onCreate reads it with getStringExtra.
     */
    public static final String ID = "ID";

    /**
     * Maps an event-person type value from the database to the string resource for its displayed
     * occupation; the events listener looks up each non-empty type here.
     */
    public static final Map<String, Integer> OCCUPATION_STRINGS = new HashMap<String, Integer>();
    static {
        OCCUPATION_STRINGS.put("chair", R.string.details_occupation_chair);
        OCCUPATION_STRINGS.put("organizer", R.string.details_occupation_organizer);
        OCCUPATION_STRINGS.put("speaker", R.string.details_occupation_speaker);
    }

    /**
     * Collects localized occupation names across all event rows. The TreeSet drops duplicates and
     * keeps them sorted, so a person who chairs two sessions and speaks at one shows two lines
     * (the chair and speaker strings), not three.
     */
    private Set<String> occupations = Collections.synchronizedSet(new TreeSet<String>());
    private DBAdapter adapter;
    private String personId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setActionBarTitle(this, getSupportActionBar(), R.string.details_person_title);
        // Null when the extra is missing; it is passed unchanged to both query builders.
        personId = getIntent().getStringExtra(ID);
        validateAdapter();
        // The layout must be set before fetchData, because both query listeners look up their
        // target views with findViewById.
        setContentView(R.layout.person_detail);
        fetchData();
    }

    /**
     * Fetches the DBAdapter singleton only when the field is still null; later calls keep the
     * existing instance.
     */
    private void validateAdapter() {
        if (adapter == null)
            adapter = DBAdapter.getInstance();
    }

    private void fetchData() {
        // Fetch person details and papers from DB
        fetchPersonAndPapersData();

        // Fetch person's all events
        fetchPersonAndEventsData();
    }

    private void fetchPersonAndEventsData() {
        // Each cursor row describes one event of this person. It carries name and affiliation plus
        // the event's title, type, location, time text, schedule flag and event id, and the
        // listener turns each row into one list item.
        DBQueryTask peopleEventTask = EventPerson.createGetEventsByPersonTask(personId);
        peopleEventTask.addListener(new IDBQueryListener<Cursor>() {
            @Override
            public void onQueryFinished(Cursor result) {

                // An empty cursor takes the else branch, which hides the occupation and events
                // labels so no empty sections show.
                if (result.moveToFirst()) {
                    LayoutInflater inflater = getLayoutInflater();
                    // Each row sets name and affiliation again, so the values from the last row
                    // are the ones left on screen.
                    while (!result.isAfterLast()) {

                        ((TextView) PersonDetailActivity.this.findViewById(R.id.detailName))
                                .setText(result.getString(result.getColumnIndexOrThrow("name")));

                        ((TextView) findViewById(R.id.detailAffiliationValue))
                                .setText(result.getString(result.getColumnIndexOrThrow("affiliation")));

                        // Rows with a null or empty type add no occupation; any other type is
                        // turned into localized text through OCCUPATION_STRINGS and added to the
                        // set.
                        String value = result.getString(result.getColumnIndexOrThrow("type"));
                        if (Util.isNotNullOrEmpty(value))
                            occupations.add(getResources().getString(OCCUPATION_STRINGS.get(value)));

                        // Inflated without a parent, so the item's root layout attributes are not
                        // applied; the item is attached to the events list further down.
                        final View item = inflater.inflate(R.layout.three_row_list_item, null);
                        ((TextView) item.findViewById(R.id.listItemTitle))
                                .setText(result.getString(result.getColumnIndexOrThrow("title")));

                        ((TextView) item.findViewById(R.id.listItemSubtitle))
                                .setText(EventPerson.OCCUPATION.getText(result.getString(result.getColumnIndexOrThrow("type"))));

                        ((TextView) item.findViewById(R.id.listItemDetailLeft))
                                .setText(result.getString(result.getColumnIndexOrThrow("location")));
                        ((TextView) item.findViewById(R.id.listItemDetailRight))
                                .setText(result.getString(result.getColumnIndexOrThrow("time_text")));

                        // Only a positive in_schedule value sets the schedule icon; zero leaves
                        // the icon as the layout defines it.
                        if (result.getInt(result.getColumnIndexOrThrow("in_schedule")) > 0)
                            ((ImageView) item.findViewById(R.id.listItemRightIcon))
                                    .setImageResource(R.drawable.ic_in_schedule);

                        // The event id is stored as the view id so the click handler can read it
                        // back from the clicked view.
                        item.setId(result.getInt(result.getColumnIndexOrThrow("event_id")));
                        item.setClickable(true);
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Turns the numeric view id back into the string form passed as
                                // the extra; for example, view id 42 becomes "42".
                                String id = v.getId() + "";
                                Intent intent = new Intent(PersonDetailActivity.this, SessionDetailActivity.class);
                                intent.putExtra(SessionDetailActivity.ID, id);
                                startActivity(intent);
                            }
                        });

                        final LinearLayout list = (LinearLayout)
                                PersonDetailActivity.this.findViewById(R.id.detailEventsList);
                        list.addView(item);

                        // Passing the list as parent without attaching lets the border use the
                        // list's layout parameters. Each item is followed by one border, so n
                        // events add 2n child views.
                        final View border = inflater.inflate(R.layout.list_item_border_view, list, false);
                        list.addView(border);

                        // Advancing here is what ends the loop once the cursor moves past its last
                        // row.
                        result.moveToNext();

                    } // end while

                    // For occupations.
                    ((TextView) PersonDetailActivity.this.findViewById(R.id.detailOccupationValue))
                            .setText(TextUtils.join("\n", occupations));

                } else {
                    // There is no data for this query.
                    findViewById(R.id.detailOccupationLabel).setVisibility(View.GONE);
                    findViewById(R.id.detailOccupationValue).setVisibility(View.GONE);
                    findViewById(R.id.detailEventsLabel).setVisibility(View.GONE);
                }

                // Reached on both branches, after all rows have been read.
                result.close();
            }
        });
        peopleEventTask.execute(adapter);
    }

    private void fetchPersonAndPapersData() {
        // A first row whose _id column is null counts as having no papers. Name and affiliation
        // are still set from it, but the list is skipped and the papers label hidden.
        DBQueryTask peoplePaperTask = AuthorPaper.createGetPapersByAuthorTask(personId);
        peoplePaperTask.addListener(new IDBQueryListener<Cursor>() {
            @Override
            public void onQueryFinished(Cursor result) {

                // An empty cursor leaves name and affiliation untouched and only hides the papers
                // label.
                if (result.moveToFirst()) {
                    // Set user info
                    ((TextView) PersonDetailActivity.this.findViewById(R.id.detailName))
                            .setText(result.getString(result.getColumnIndexOrThrow("name")));

                    ((TextView) findViewById(R.id.detailAffiliationValue))
                            .setText(result.getString(result.getColumnIndexOrThrow("affiliation")));

                    // Set papers list
                    if (! result.isNull(result.getColumnIndex("_id"))) { // Check once if papers are not null
                        // Only the first row's _id is checked; once it is non-null, every row from
                        // there on becomes a paper item.
                        LayoutInflater inflater = getLayoutInflater();
                        while (!result.isAfterLast()) {
                            final View item = inflater.inflate(R.layout.two_row_list_item, null);
                            ((TextView) item.findViewById(R.id.listItemTitle))
                                    .setText(result.getString(result.getColumnIndexOrThrow("title")) );

                            ((TextView) item.findViewById(R.id.listItemSubtitle))
                                    .setText(result.getString(result.getColumnIndexOrThrow("authors_names")) );

                            // Icon flags are independent: a positive in_schedule sets the middle
                            // icon and a positive in_readlist sets the left icon, so one row can
                            // show both.
                            if (result.getInt(result.getColumnIndexOrThrow("in_schedule")) > 0)
                                ((ImageView) item.findViewById(R.id.listItemMiddleIcon))
                                        .setImageResource(R.drawable.ic_in_schedule);

                            if (result.getInt(result.getColumnIndexOrThrow("in_readlist")) > 0)
                                ((ImageView) item.findViewById(R.id.listItemLeftIcon))
                                        .setImageResource(R.drawable.ic_in_readlist);

                            // Winner and nominee use the right icon; with neither flag it is
                            // hidden. The schedule mark above keeps the middle icon.
                            View rightIcon = item.findViewById(R.id.listItemRightIcon);
                            // Winner takes precedence: a row flagged as both winner and nominee
                            // shows only the winner icon.
                            if (result.getInt(result.getColumnIndexOrThrow("winner")) != 0) {
                                ((ImageView) rightIcon).setImageResource(R.drawable.ic_winner);
                                rightIcon.setVisibility(View.VISIBLE);
                            } else if (result.getInt(result.getColumnIndexOrThrow("nominee")) != 0) {
                                ((ImageView) rightIcon).setImageResource(R.drawable.ic_nominee);
                                rightIcon.setVisibility(View.VISIBLE);
                            } else {
                                rightIcon.setVisibility(View.GONE);
                            }
                            // Set host color
                            if (ConferenceApp.isHostTagAvailable()) {
                                // The colour bar is shown only when host tags are enabled and the
                                // row's host value resolves to a known host. Otherwise the bar
                                // stays as the layout defines it.
                                ConferenceApp.Host host = ConferenceApp.getHostById(result.getString(result.getColumnIndexOrThrow("host")));
                                if (host != null) {
                                    View view = item.findViewById(R.id.listItemColorBar);
                                    view.setBackgroundColor(host.color);
                                    view.setVisibility(View.VISIBLE);
                                }
                            }

                            // The paper id is stored as the view id; the click handler turns it
                            // back into the string extra for PaperDetailActivity.
                            item.setId(result.getInt(result.getColumnIndexOrThrow("_id")));
                            item.setClickable(true);
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String id = v.getId() + "";
                                    Intent intent = new Intent(PersonDetailActivity.this, PaperDetailActivity.class);
                                    intent.putExtra(PaperDetailActivity.ID, id);
                                    startActivity(intent);
                                }
                            });

                            final LinearLayout list = (LinearLayout)
                                    PersonDetailActivity.this.findViewById(R.id.detailPapersList);
                            list.addView(item);

                            final View border = inflater.inflate(R.layout.list_item_border_view, list, false);
                            list.addView(border);

                            result.moveToNext();

                        } // end while
                    } else {
                        // Hide list labels.
                        findViewById(R.id.detailPapersLabel).setVisibility(View.GONE);
                    }
                } else {
                    // There is no data for this query.
                    findViewById(R.id.detailPapersLabel).setVisibility(View.GONE);
                }

                // Reached on every branch, so the cursor is closed whether or not papers were
                // listed.
                result.close();
            }
        });
        peoplePaperTask.execute(adapter);
    }

    // Menu with the home button.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // Inflates the shared default menu, which provides the home item handled below.
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.menu_home) {
            Intent intent = new Intent(this, HomeActivity.class);
            // With CLEAR_TOP, an existing HomeActivity in the back stack is brought forward and
            // the activities above it, this one included, are finished, instead of stacking a new
            // home screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            result = true;
        } else {
            // Items other than home fall back to the superclass handling and its return value.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
