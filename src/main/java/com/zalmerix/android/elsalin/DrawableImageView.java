/*
 * A custom view that paints a background bitmap and then a foreground bitmap on top of it. Each is
 * either drawn unwarped at the top-left corner or distorted through a vertex mesh. Callers hand
 * over bitmaps and meshes through setBitmap, which stores them and requests a redraw; onDraw then
 * paints whatever was last supplied.
 */
package com.zalmerix.android.elsalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class DrawableImageView extends View
{
	private Bitmap fgBm;
	private float[] fgVerts = null;
	private int fgMeshW = 0;
	private int fgMeshH = 0;

	private Bitmap bgBm;
	private float[] bgVerts = null;
	private int bgMeshW = 0;
	private int bgMeshH = 0;

	/**
	 * Stores references only. A mesh needs at least (meshW+1)*(meshH+1)*2 floats; for example, a
	 * 10 by 10 mesh needs 242.
	 */
	public void setBitmap(Bitmap fgBitmap, float[] fgVerts, int fgMeshW, int fgMeshH,
            			  Bitmap bgBitmap, float[] bgVerts, int bgMeshW, int bgMeshH)
	{
		this.fgBm = fgBitmap;
		this.fgVerts = fgVerts;
		this.fgMeshW = fgMeshW;
		this.fgMeshH = fgMeshH;

		this.bgBm = bgBitmap;
		this.bgVerts = bgVerts;
		this.bgMeshW = bgMeshW;
		this.bgMeshH = bgMeshH;

		invalidate();
	}
	
	/**
	 * Passes a null background mesh, so the background is drawn unwarped.
	 */
	public void setBitmap(Bitmap fgBitmap, float[] fgVerts, int fgMeshW, int fgMeshH,
						  Bitmap bgBitmap)
	{
		setBitmap(fgBitmap, fgVerts, fgMeshW, fgMeshH, bgBitmap, null, 0, 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Background is painted first so the foreground covers it; a null bitmap is skipped.
		if (bgBm != null) {
			if (bgVerts == null)
				canvas.drawBitmap(bgBm, 0, 0, null);
			else
				canvas.drawBitmapMesh(bgBm, bgMeshW, bgMeshH, bgVerts, 0, null, 0, null);
		}

		if (fgBm != null) {
			if (fgVerts == null)
				canvas.drawBitmap(fgBm, 0, 0, null);
			else
				canvas.drawBitmapMesh(fgBm, fgMeshW, fgMeshH, fgVerts, 0, null, 0, null);
		}
	}
	
	public DrawableImageView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DrawableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawableImageView(Context context) {
		super(context);
	}
}
