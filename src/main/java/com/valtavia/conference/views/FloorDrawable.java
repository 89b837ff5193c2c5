/*
 * Draws a floor plan bitmap and, when asked, a room marker bitmap at a point given as fractions of
 * the plan's size. setOverlay and removeOverlay change the point and request a redraw, and draw
 * places the marker above the point, or flips it below when it would cross the top edge.
 */
package com.valtavia.conference.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;

public class FloorDrawable extends BitmapDrawable {
	private static final int OVERLAY_DRAWABLE = R.drawable.room_marker;
	/**
	 * Decoded once when the class loads and shared by every instance, so the application context
	 * must already be available.
	 */
	private static final Bitmap OVERLAY_BITMAP = BitmapFactory.decodeResource(ConferenceApp.getContext().getResources(), OVERLAY_DRAWABLE);

	private Point overlayCoords = null;

	public FloorDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public void setOverlay(PointF coords){
		// Fractions become pixels: on an 800×600 plan, (0.25, 0.5) gives (200, 300).
		overlayCoords = new Point((int) (coords.x * getIntrinsicWidth()), (int) (coords.y * getIntrinsicHeight()));
		invalidateSelf();
	}

	public void removeOverlay(){
		overlayCoords = null;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas){
		super.draw(canvas);

		if(hasOverlay()){
			// The marker's bottom edge sits on the point, so a y smaller than the marker's height
			// would push it past the top.
			boolean yOverlap = overlayCoords.y < OVERLAY_BITMAP.getHeight();

			if(yOverlap){
				// marker would reach past the top edge, so draw it upside down below the point
				canvas.rotate(180, getIntrinsicWidth() / 2.0f, getIntrinsicHeight() / 2.0f);
				// Rotating 180° about the centre sends (a, b) to (W−a, H−b), so drawing at (W−x,
				// H−y−h) lands the flipped marker from x−w to x and from y down to y+h.
				canvas.drawBitmap(OVERLAY_BITMAP, getIntrinsicWidth() - overlayCoords.x, getIntrinsicHeight() - overlayCoords.y - OVERLAY_BITMAP.getHeight(), null);
				// Undoes the rotation so later drawing on this canvas is not flipped.
				canvas.rotate(-180, getIntrinsicWidth() / 2.0f, getIntrinsicHeight() / 2.0f);
			}
			else{
				canvas.drawBitmap(OVERLAY_BITMAP, overlayCoords.x, overlayCoords.y - OVERLAY_BITMAP.getHeight(), null);
			}
		}
	}

	private boolean hasOverlay() {
		return overlayCoords != null;
	}
}
