package com.zalmerix.android.elsalin;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A view whose drawing is done by its CanvasViewUser.
 */
public class CanvasView extends View
{
	private final CanvasViewUser user;

	public CanvasView(Context context, CanvasViewUser user)
	{
		super(context);
		this.user = user;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		user.onDraw(this, canvas);
	}
}
