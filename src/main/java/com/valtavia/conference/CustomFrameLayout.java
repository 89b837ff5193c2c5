package com.valtavia.conference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valtavia.conference.activities.TabsHolderActivity;

/**
 * Content frame of a TabsHolderActivity. The soft keypad is seen from the frame's own height: when
 * the frame shrinks below its height without keypad, the keypad came up; when it grows back to that
 * height or more, the keypad went down. The holder hides the tab slider while the keypad is up, and
 * the frame grows by the slider's height then (and shrinks by it when the slider comes back), which
 * stays short of that height and so does not count.
 */
public class CustomFrameLayout extends FrameLayout {

	private TabsHolderActivity holder;
	private boolean keypadOn = false;
	/** The frame's height without keypad, 0 until the first layout. */
	private int heightWithoutKeypad = 0;

	public CustomFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabsHolder(TabsHolderActivity holder) {
		this.holder = holder;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldh == 0 || w != oldw) {
			// first layout or a new orientation: the height now is the one to compare with
			heightWithoutKeypad = h;
		} else if (!keypadOn && h < heightWithoutKeypad) {
			keypadOn = true;
			if (holder != null && getChildCount() > 0) {
				holder.keypadSwitchedOn(h);
			}
		} else if (keypadOn && h >= heightWithoutKeypad) {
			keypadOn = false;
			if (holder != null && getChildCount() > 0) {
				holder.keypadSwitchedOff(h);
			}
		}
	}
}
