/*
 * Binds each cursor row to a two-row list item, adding to the title that the parent adapter fills.
 * The constructor resolves the optional column names to cursor indexes once. fillView uses those
 * indexes to write the left detail and subtitle texts, and to set the schedule icon, the
 * reading-list icon, the host color bar and one right-hand status icon. The subtitle can carry an
 * "et al" style suffix when it lists authors.
 */
package com.valtavia.conference.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;

public class TwoRowCursorAdapter extends CustomCursorAdapter {
    
    private final int colSubtitle; 
    private final int colDetailLeft;
    private final int colInSchedule;
    private final int colInReadingList;
    private final int colVoted;
    private final int colRated;
    private final int colWinner;
    private final int colNominee;
    private final int colHost;
    /**
     * When true, fillView appends a space and the R.string.etal text to the subtitle.
     */
    private final boolean isSubtitleAuthor;
    
    public TwoRowCursorAdapter(Context context, Cursor c, DIVIDER divider, String dividerColName,
            String colNameTitle, String colNameSubtitle, boolean isSubtitleAuthor, String colNameDetailLeft,
            String colNameInSchedule, String colNameInReadingList, String colNameVoted, String colNameRated,
            String colNameWinner, String colNameNominee, String colNameHost) {
        super(context, c, divider, dividerColName, colNameTitle);
        // Both layouts must contain every view id that fillView looks up, because the lookups are
        // cast and used without null checks.
        this.itemLayout = R.layout.two_row_list_item;
        this.dividerLayout = R.layout.two_row_list_item_w_divider;
        this.isSubtitleAuthor = isSubtitleAuthor;
        
        // Column indexes are resolved once, against this cursor, so later cursors must keep the
        // same layout. NO_INDEX stands both for a null name and for a column the cursor lacks, and
        // fillView skips those elements.
        this.colSubtitle = colNameSubtitle != null ? c.getColumnIndex(colNameSubtitle) : NO_INDEX;
        this.colDetailLeft = colNameDetailLeft != null ? c.getColumnIndex(colNameDetailLeft) : NO_INDEX;
        this.colInSchedule = colNameInSchedule != null ? c.getColumnIndex(colNameInSchedule) : NO_INDEX;
        this.colInReadingList = colNameInReadingList != null ? c.getColumnIndex(colNameInReadingList) : NO_INDEX;
        this.colVoted = colNameVoted != null ? c.getColumnIndex(colNameVoted) : NO_INDEX;
        this.colRated = colNameRated != null ? c.getColumnIndex(colNameRated) : NO_INDEX;
        this.colWinner = colNameWinner != null ? c.getColumnIndex(colNameWinner) : NO_INDEX;
        this.colNominee = colNameNominee != null ? c.getColumnIndex(colNameNominee) : NO_INDEX;
        this.colHost = colNameHost != null ? c.getColumnIndex(colNameHost) : NO_INDEX;
    }
    
    @Override
    protected void fillView(View v, Cursor c) {
        // The parent binds the title column passed to its constructor, and this method fills the
        // rest of the same view.
        super.fillView(v, c);
        
        // The detail view is made visible explicitly when a column exists; when it is absent, the
        // view keeps whatever visibility it already had.
        if (colDetailLeft != NO_INDEX) {
            ((TextView) v.findViewById(R.id.listItemDetailLeft)).setText(c.getString(colDetailLeft));
            v.findViewById(R.id.listItemDetailLeft).setVisibility(View.VISIBLE);
        }
        
        // For example, a cell "Smith" with isSubtitleAuthor true becomes "Smith " followed by the
        // etal string. A null cell becomes the text "null" through string concatenation.
        if (colSubtitle != NO_INDEX) {
            ((TextView) v.findViewById(R.id.listItemSubtitle)).setText(
                    c.getString(colSubtitle)+ (isSubtitleAuthor ? " "+context.getResources().getString(R.string.etal) : ""));
        }
        
        // Any nonzero flag shows the icon; GONE in the other branch hides an icon left from an
        // earlier row on a recycled view.
        if (colInSchedule != NO_INDEX && c.getInt(colInSchedule) != 0) {
            ImageView iv = (ImageView) v.findViewById(R.id.listItemMiddleIcon);
            iv.setImageResource(R.drawable.ic_in_schedule);
            iv.setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.listItemMiddleIcon).setVisibility(View.GONE);
        }
        
        if (colInReadingList != NO_INDEX && c.getInt(colInReadingList) != 0) {
            ImageView iv = (ImageView) v.findViewById(R.id.listItemLeftIcon);
            iv.setImageResource(R.drawable.ic_in_readlist);
            iv.setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.listItemLeftIcon).setVisibility(View.GONE);
        }
        
        // The bar is shown only with a host column, available host tags and an id that getHostById
        // resolves. A null Host and every other case hide it.
        if (colHost != NO_INDEX && ConferenceApp.isHostTagAvailable()) {
            final ConferenceApp.Host host = ConferenceApp.getHostById(c.getString(colHost));
            if (host != null) {
                View bar = v.findViewById(R.id.listItemColorBar);
                bar.setBackgroundColor(host.color);
                bar.setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.listItemColorBar).setVisibility(View.GONE);
            }
        } else {
            v.findViewById(R.id.listItemColorBar).setVisibility(View.GONE);
        }
        
        View rightIcon = v.findViewById(R.id.listItemRightIcon); 
        // voted 
        if( (colVoted != NO_INDEX && c.getInt(colVoted) != 0) || (colRated != NO_INDEX && c.getInt(colRated) != 0)) {
            ((ImageView) rightIcon).setImageResource(R.drawable.ic_voted);
            rightIcon.setVisibility(View.VISIBLE);
        } else if (colWinner != NO_INDEX && c.getInt(colWinner) != 0) {
            ((ImageView) rightIcon).setImageResource(R.drawable.ic_winner);
            rightIcon.setVisibility(View.VISIBLE);
        } else if (colNominee != NO_INDEX && c.getInt(colNominee) != 0) {
            ((ImageView) rightIcon).setImageResource(R.drawable.ic_nominee);
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            // Hides the icon when no status column exists or all status flags are 0.
            rightIcon.setVisibility(View.GONE);
        }
    }
}
