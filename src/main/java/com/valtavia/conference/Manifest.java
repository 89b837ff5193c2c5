/*
 * Constants naming the app's custom permissions for cloud-to-device messages and map receiving.
 */
package com.valtavia.conference;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.valtavia.conference.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.valtavia.conference.mobilehci2013.permission.MAPS_RECEIVE";
    }
}
