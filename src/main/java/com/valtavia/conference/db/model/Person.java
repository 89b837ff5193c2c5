/*
 * Names the person table's columns and builds DBQueryTask selects over it. Each select returns the
 * id, affiliation, first name and last name, plus a name column joined in SQL. The caller passes
 * orderBy, such as one of the case-insensitive ascending constants below.
 */
package com.valtavia.conference.db.model;

import com.valtavia.conference.db.DBQueryTask;

public class Person extends AbstractModel {
	public static final String TABLE = "person";
    public static final String NAME = "name";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String AFFILIATION = "affiliation";
    
    public static final String ORDER_FIRSTNAME_ASC = FIRSTNAME + " COLLATE  NOCASE " + " ASC ";
    public static final String ORDER_LASTNAME_ASC = LASTNAME + " COLLATE  NOCASE " + " ASC ";
    public static final String ORDER_AFFILIATION_ASC = AFFILIATION + " COLLATE  NOCASE " + " ASC ";

    public static DBQueryTask createGetAllPersonsTask(String orderBy) {
    	// The name column is built by SQL concatenation: firstname X and lastname Y come back as
    	// name 'X Y'.
    	String[] columns = {_ID, AFFILIATION, FIRSTNAME, LASTNAME, FIRSTNAME+ " || ' ' || "+LASTNAME+" AS "+NAME};
		return new DBQueryTask(true, TABLE, columns, null, null, null, null, orderBy, null); //distinct_true
    }
    
    public static DBQueryTask createGetPersonsBySearchTask(String searchTerms, String orderBy) {
    	String[] columns = {_ID, AFFILIATION, FIRSTNAME, LASTNAME, FIRSTNAME+ " || ' ' || "+LASTNAME+" AS "+NAME};
		// The term is wrapped in % on both sides, so a row matches when its last name or its full
		// name contains the term anywhere. Matching on the full name lets a search such as 'X Y'
		// cross the space between the two names.
		return new DBQueryTask(true, TABLE, columns, LASTNAME+" LIKE  ? "+" OR "+"("+FIRSTNAME+ " || ' ' || "+LASTNAME+") LIKE  ? ", new String[]{'%'+searchTerms +'%', '%'+searchTerms +'%'}, null, null, orderBy, null); //distinct_true
	}
}
