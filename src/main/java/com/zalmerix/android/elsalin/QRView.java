/*
 * Draws a QR code's module matrix scaled to fill the whole view: first a white background, then a
 * black rectangle for each nonzero module.
 */
package com.zalmerix.android.elsalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;

public class QRView extends View {
	
	Paint				paint = new Paint();
	private ByteMatrix	bmx;
	
	public QRView(Context context) {
		super(context);
	}
	
	public QRView(Context context, AttributeSet attrs) {
	   super(context, attrs);
	}
	
	public QRView(Context context, AttributeSet attrs, int defStyle) {
	   super(context, attrs, defStyle);
	}
		
	/**
	 * Keeps the code's matrix and forces a redraw.
	 */
	public void setQRCode(QRCode qrc) {
		bmx = qrc.getMatrix();
		invalidate();
	}
		
	@Override
	public void onDraw(Canvas canvas) {
		int cw = canvas.getWidth();
		int ch = canvas.getHeight();
	
		// Clear to white
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(0);
		canvas.drawRect(0, 0, cw, ch, paint);
		paint.setColor(Color.BLACK);

		if (bmx != null) {	
			int mw = bmx.getWidth();
			int mh = bmx.getHeight();
			for (int my = 0; my < mh; ++my) {
				// Cell edges come from (index × size / count), so cells tile with no gaps. For 21
				// modules on 100 px, cell 0 spans 0–4 and cell 1 spans 4–9, and widths differ by
				// at most one pixel. A non-square canvas stretches the code.
				int vy = my * ch / mh;
				int ph = ((my + 1) * ch / mh) - vy;
				for (int mx = 0; mx < mw; ++ mx) {
					int vx = mx * cw / mw;
					int pw = ((mx + 1) * cw / mw) - vx;
					if (bmx.get(mx, my) != 0) {
						canvas.drawRect(vx, vy, vx + pw, vy + ph, paint);
					}
				}
			}
		}
	}
}
