/*
 * Renders one inbox thread's large ribbon entry offscreen into a bitmap. The layout is inflated,
 * filled with the correspondent's name, photo and unread badge, then measured, laid out and drawn
 * into a 100 by 120 dp ARGB bitmap that the getters return with the thread.
 */
package com.zalmerix.android.elsalin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessageThread;
import com.melviza.common.ui.DisplaySize;

public class AltInboxIcon
{
	AppState appState;
	ShortMessageThread thread;
	private static DisplayMetrics metrics;
	Bitmap bitmap;
	
	public ShortMessageThread getThread() { return this.thread; }
	public Bitmap getBitmap() { return this.bitmap; }
	
	AltInboxIcon(AppState appState, ShortMessageThread thread)
	{
		this.appState = appState;
		this.thread = thread;

		// Each axis is converted with the app's display metrics; these pixel sizes become both the
		// layout params and the bitmap size.
		int w = DisplaySize.dpToPixelsX(appState.displayMetrics, 100);
		int h = DisplaySize.dpToPixelsY(appState.displayMetrics, 120);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, h);
		
		View v = appState.layoutInflater.inflate(R.layout.inbox_ribbon_entry_big, null, false);
		TextView nameTv = (TextView) v.findViewById(R.id.nameTextView);
		ImageView photoIv = (ImageView) v.findViewById(R.id.photoImageView);
		nameTv.setText(thread.correspondent.name);

		ImageView unreadBadge = (ImageView) v.findViewById(R.id.unreadBadge);
		ImageView magnifyingGlass = (ImageView) v.findViewById(R.id.magnifyingGlass);
		// The badge appears only when the thread has unread messages, while the magnifying glass
		// is always hidden in this rendering.
		unreadBadge.setVisibility(thread.hasUnreadMessages ? View.VISIBLE : View.INVISIBLE);
		magnifyingGlass.setVisibility(View.INVISIBLE);
		

		
		// With no photo, the image view keeps whatever image the layout defines.
		if (thread.correspondent.photo != null)
			photoIv.setImageBitmap(thread.correspondent.photo);
		
		v.setLayoutParams(lp);
		
		//// Render the view offscreen into a bitmap of the requested size
		bitmap = Bitmap.createBitmap( lp.width, lp.height , Bitmap.Config.ARGB_8888);
		// EXACTLY specs force the detached view to the bitmap size; without measure and layout it
		// would have zero size and draw nothing.
		int newwidth = View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY);
		int newheight = View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY);
		v.measure(newwidth, newheight);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		
		v.getLayoutParams();
	
	}	
}
