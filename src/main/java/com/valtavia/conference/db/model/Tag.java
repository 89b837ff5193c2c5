/*
 * Names the tag table, its tag text column and its appearance count column.
 */
package com.valtavia.conference.db.model;

public class Tag extends AbstractModel {
	public static final String TABLE = "tag";
	
    public static final String TAG = "tag";
    public static final String APPEARANCE_COUNT = "appearance_count";
}
