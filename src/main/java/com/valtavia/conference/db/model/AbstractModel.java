/*
 * Shared names for the model classes: a placeholder table name and the primary key column _id,
 * exposed as both ID and _ID.
 */
package com.valtavia.conference.db.model;

public abstract class AbstractModel {
    public static String table() {return "table";}
    public static final String TABLE = "table";
    public static final String ID = "_id";
    public static final String _ID = "_id";
}
