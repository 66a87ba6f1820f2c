/*
 * Swaps a Button's background to the pressed resource on DOWN and back on UP or CANCEL. Returning
 * false leaves each event to the button's own handling.
 */
package com.melviza.common.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ImageButtonManager implements View.OnTouchListener {
	private Button button;
	private int pressedId, unpressedId;

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			button.setBackgroundResource(pressedId);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			button.setBackgroundResource(unpressedId);
			break;
		}
		return false;
	}

	public ImageButtonManager(Button b, int unpressed, int pressed) {
		button = b;
		pressedId = pressed;
		unpressedId = unpressed;
	}
}
