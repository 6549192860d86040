/*
 * Non-focusable popup window placed relative to an anchor view.
 */
package com.tellafen.mail.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class HintPopupWindow extends PopupWindow {
	
	public HintPopupWindow(View contentView, int width, int height) {
		super(contentView,width,height,false);
	}
	
	/**
	 * Places the popup's top-left corner at the anchor's horizontal center and top edge, plus the
	 * offsets; an anchor at x=100 with width 80 gives x=140+xoff.
	 */
	public void showAsPullUp(View anchor, int xoff, int yoff){
		int[] location = new int[2];
		int[] centerLocation = new int[2];
		anchor.getLocationOnScreen(location);
		centerLocation[0] = location[0] + anchor.getWidth()/2;
		centerLocation[1] = location[1];
		super.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, centerLocation[0] + xoff, centerLocation[1] + yoff);
	}

}
