/*
 * Table and column names for location rows, plus a builder of raw SQL that lists rooms with their
 * pin position and floor.
 */
package com.valtavia.conference.db.model;

import android.database.sqlite.SQLiteQueryBuilder;

public class Location extends AbstractModel {

    public static final String TABLE = "location";

    public static final String NAME = "name";
    public static final String PIN_X_POSITION = "pin_x_position";
    public static final String PIN_Y_POSITION = "pin_y_position";
    public static final String FLOOR = "floor";

    public static String buildLoadRoomsQuery() {
        // buildQueryString with distinct true returns SELECT DISTINCT over name, pin_x_position,
        // pin_y_position and floor FROM location, with no filter, grouping, order or limit. The
        // caller runs the returned string.
        return
                SQLiteQueryBuilder.buildQueryString(
                        true
                        , TABLE
                        , new String[]{
                        Location.NAME
                        , Location.PIN_X_POSITION
                        , Location.PIN_Y_POSITION
                        , Location.FLOOR
                }
                        , null
                        , null
                        , null
                        , null
                        , null
                )
                ;
    }
}
