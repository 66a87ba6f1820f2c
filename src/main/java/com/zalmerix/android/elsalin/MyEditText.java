package com.zalmerix.android.elsalin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ListView;

/**
 * A reply box that keeps its thread's list showing the latest message when the box changes size,
 * as it does when it grows with the text or the keyboard comes up.
 */
public class MyEditText extends EditText
{
	private ListView list;

	public MyEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * null detaches the list.
	 */
	public void setList(ListView list)
	{
		this.list = list;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (list != null && list.getCount() > 0)
			list.setSelection(list.getCount() - 1);
	}
}
