/*
 * Table and column names for the affiliation_person table, which pairs an affiliation id with a
 * person id.
 */
package com.valtavia.conference.db.model;

public class AffiliationPerson extends AbstractModel {

    public static final String TABLE = "affiliation_person";

    public static final String AFFILIATION_ID = "affiliation_id";
    public static final String PERSON_ID = "person_id";
}
