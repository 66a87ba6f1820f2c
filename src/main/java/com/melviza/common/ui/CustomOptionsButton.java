/*
 * Attaches a drawn button to a layout that opens a PopupMenu filled and handled by a
 * CustomOptionsButtonUser. addToView inflates the user's layout into the parent and hooks a touch
 * listener to the button view; the listener sets the pressedDrawableId background on down,
 * restores normalDrawableId if the finger leaves the view, and on up while still pressed builds
 * the menu and routes item clicks back to the user. Below API 11, nothing is added.
 */
package com.melviza.common.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.melviza.common.DBG;

public class CustomOptionsButton {

	private int normalDrawableId;
	
	private int pressedDrawableId;

	private int layoutId;
	
	private CustomOptionsButtonUser user;

	@SuppressLint("NewApi")
	private PopupMenu.OnMenuItemClickListener menuListener;
	
	@SuppressLint("NewApi")
	private void setupMenuListener () {
		this.menuListener = new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return user.onCustomOptionsItemSelected(item);
			}
		};

	}
	
	/**
	 * The SDK check keeps PopupMenu classes unused below API 11.
	 */
	public CustomOptionsButton(CustomOptionsButtonUser user) {
		
		// PopupMenu needs API 11 or later
		if (Build.VERSION.SDK_INT >= 11)
			setupMenuListener();
		
		this.user = user;
	}
	
	public void addToView (RelativeLayout parent) {
		
		if (Build.VERSION.SDK_INT >= 11) {
	
			normalDrawableId = user.getUnpressedId();
			pressedDrawableId = user.getUnpressedId();
	
			layoutId = user.getLayoutId();
	
			// With attachToRoot true the layout is added to parent and parent is returned, so the
			// button is looked up within the whole parent.
			ViewGroup vg = (ViewGroup) user.getActivity().getLayoutInflater().inflate(layoutId, parent, true);
		
			View v = vg.findViewById(user.getButtonViewId());
			v.setBackgroundResource(normalDrawableId);
	
			v.setOnTouchListener(listener);
			v.setVisibility(View.VISIBLE);
	
			DBG.write("Added TouchListener for COB: "+v);
		}
	}
	
    private View.OnTouchListener listener = new View.OnTouchListener() {
    	
    	// Shared by all views this listener serves; only a move off the view clears it.
    	boolean pressed = false;
        /*
         * Force the button into a pressed state when touched, leave it
         * when the pointer moves outside the view, and show the popup
         * menu when the 'up' event arrives while still pressed
         */
        @Override
        @SuppressLint("NewApi")
		public boolean onTouch(View v, MotionEvent event) {
        	DBG.write("COB View: "+v+" "+v.getWidth()+"x"+v.getHeight()+" ("+(int)event.getX()+","+(int)event.getY()+")");
        	switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	v.setBackgroundResource(pressedDrawableId);
                	pressed = true;
                	break;
                case MotionEvent.ACTION_UP:
                	if (pressed) {
	                	v.setBackgroundResource(normalDrawableId);
	                	DBG.write("Pressed");
	                	PopupMenu popup = new PopupMenu(user.getActivity(), v);
	                	user.onCreateCustomOptionsMenu(popup);
	                	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								return user.onCustomOptionsItemSelected(item);
							}
	                	});
	                	popup.show();
                	}
                	break;
                case MotionEvent.ACTION_MOVE:
                	int x = (int)event.getX(), y=(int)event.getY(), w=v.getWidth(), h=v.getHeight();
                	// Coordinates are view-relative, so any point outside 0..w-1 by 0..h-1 cancels
                	// the press and a later up shows no menu.
                	if (pressed && (x<0 || x>=w || y<0 || y>=h)) {
                		// Not pressed any more, change back to normal image
                		pressed = false;
                		v.setBackgroundResource(normalDrawableId);
                	}
                	break;
                default:
                	break;
        	}
        	// Returning true consumes each event, so this view receives the rest of the gesture.
        	return true;
        }
    };

}
