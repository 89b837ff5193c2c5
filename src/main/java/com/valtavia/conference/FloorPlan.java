/*
 * Works out which conference floor to show and builds its image, with a marker at one room when
 * asked. The constructor reads the floor names and the default index from resources. When a room
 * is given, it also finds that room's floor through ConferenceApp, and getVisibleFloorName then
 * prefers that floor over the default. getFloorDrawableByIndex loads the asset "floor<i>.png"
 * through getFloorBitmap. It adds an overlay at the room's coordinates only when the floor being
 * drawn is the marked one.
 */
package com.valtavia.conference;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.valtavia.conference.util.Util;
import com.valtavia.conference.views.FloorDrawable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FloorPlan {
    /**
     * The array position doubles as the floor index, so name i is drawn from the asset
     * floor<i>.png.
     */
    String[] floorNames;

    /**
     * Set only when the constructor gets a non-empty room name; otherwise null, and the default
     * floor is the visible one.
     */
    String floorNameWithMarker;
    String floorNameDefault;
    int defaultFloorIndex;
    String roomNameWithMarker;

    public FloorPlan(Context context, String roomNameWithMarker) {
        floorNames = context.getResources().getStringArray(R.array.config_floor_names);
        defaultFloorIndex = context.getResources().getInteger(R.integer.config_floor_name_default);
        floorNameDefault = floorNames[defaultFloorIndex];
        if(Util.isNotNullOrEmpty(roomNameWithMarker)) {
            this.roomNameWithMarker = roomNameWithMarker;
            floorNameWithMarker = floorNames[ConferenceApp.getFloorByRoomName(context, roomNameWithMarker)];
        }
    }

    public int getFloorCount() {
        return floorNames.length;
    }

    public String getVisibleFloorName() {
        return (floorNameWithMarker != null) ? floorNameWithMarker : floorNameDefault;
    }

    public int getVisibleFloorIndex() {
        return getFloorIndexByName(getVisibleFloorName());
    }

    /**
     * Case-insensitive linear search; an unknown or null name falls back to the default index
     * instead of failing.
     */
    public int getFloorIndexByName(String floorName) {
        for(int i = 0; i < floorNames.length; i++) {
            if(floorNames[i].equalsIgnoreCase(floorName)) {
                return i;
            }
        }
        return defaultFloorIndex;
    }
    
    /**
     * Hands out the field itself, so a caller's changes to the array alter this object.
     */
    public String[] getFloorNames() {
        return floorNames;
    }
    
    /**
     * No range check; an index outside 0..getFloorCount()-1 throws ArrayIndexOutOfBoundsException.
     */
    public String getFloorNameByIndex(int index) {
        return floorNames[index];
    }

    public FloorDrawable getFloorDrawableByIndex(Context context, int floor) {
        FloorDrawable floorDrawable = null;
        try {
            floorDrawable = new FloorDrawable(context.getResources(), getFloorBitmap(context, "floor" + floor + ".png"));
            // The overlay goes only on the marked floor; other floors come back bare.
            if(Util.isNotNullOrEmpty(floorNameWithMarker) && floorNameWithMarker.equalsIgnoreCase(floorNames[floor])) {
                PointF coords = getCoordinatesByRoom(roomNameWithMarker);
                // (0,0) means "no coordinates known", so a room placed exactly at the origin gets
                // no marker.
                if(coords.x != 0 || coords.y != 0) {
                    floorDrawable.setOverlay(coords);
                }
            }
        } catch(IOException e) { }
        return floorDrawable;
    }

    public FloorDrawable getFloorDrawableByName(Context context, String floorName) {
        return getFloorDrawableByIndex(context, getFloorIndexByName(floorName));
    }

    /**
     * Substitutes (0,0) when ConferenceApp has no coordinates for the room, giving the caller a
     * non-null point to test.
     */
    private PointF getCoordinatesByRoom(String room) {
        PointF coords = ConferenceApp.getRoomCoords(room);
        if (coords == null) {
            coords = new PointF(0, 0);
        }
        return coords;
    }

    public static Bitmap getFloorBitmap(Context context, String filename) throws IOException {
        AssetManager assetManager = context.getResources().getAssets();

        InputStream istream;
        istream = assetManager.open(filename);
        BufferedInputStream bufStream = new BufferedInputStream(istream);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Lets the system purge the decoded pixels under memory pressure and decode them again
        // from the shared input.
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        try {
            return BitmapFactory.decodeStream(bufStream, null, opts);
        } finally {
            bufStream.close();
        }
    }
}
