package com.zalmerix.android.elsalin;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose links are clickable while touches elsewhere in the text are left to the views
 * around it, such as the list row that holds it.
 */
public class TextViewFixTouchConsume extends TextView
{
	private boolean linkHit;

	public TextViewFixTouchConsume(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Its links make the view clickable, which would take every touch; it keeps only those that
	 * land on a link.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		linkHit = false;
		super.onTouchEvent(event);
		return linkHit;
	}

	/**
	 * Takes a touch only when it lands on a link, and clicks the link when the finger lifts.
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod
	{
		private static LocalLinkMovementMethod instance;

		public static LocalLinkMovementMethod getInstance()
		{
			if (instance == null)
				instance = new LocalLinkMovementMethod();
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
		{
			int action = event.getAction();
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
				return false;
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
			if (links.length == 0)
				return false;
			if (widget instanceof TextViewFixTouchConsume)
				((TextViewFixTouchConsume) widget).linkHit = true;
			if (action == MotionEvent.ACTION_UP)
				links[0].onClick(widget);
			return true;
		}
	}
}
