/*
 * Exposes one custom permission name as a string constant, nested in a permission class.
 */
package com.valtavia.conference.mum2013;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.valtavia.conference.mum2013.permission.MAPS_RECEIVE";
    }
}
