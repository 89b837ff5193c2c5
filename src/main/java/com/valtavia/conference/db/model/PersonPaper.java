/*
 * Names the person_papers table and its columns, which pair a person id with a paper id.
 */
package com.valtavia.conference.db.model;

public class PersonPaper extends AbstractModel {
	public static final String TABLE = "person_papers";
	
    public static final String PERSON_ID = "person_id";
    public static final String PAPER_ID = "paper_id";
}
