/*
 * Table and column names for the affiliation table; the class holds only string constants.
 */
package com.valtavia.conference.db.model;

public class Affiliation extends AbstractModel {

    public static final String TABLE = "affiliation";

    public static final String NAME = "NAME";
    public static final String PERSON_COUNT = "person_count";
}
