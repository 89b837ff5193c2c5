/*
 * Names the paper_tags table and its two columns that link a paper to a tag.
 */
package com.valtavia.conference.db.model;

public class PaperTag extends AbstractModel {
	public static final String TABLE = "paper_tags";
	
    public static final String PAPER_ID = "paper_id";
    public static final String TAG_ID = "tag_id";
}
