/*
 * Callback interface whose one method receives a CanvasView together with the Canvas to draw on.
 */
package com.zalmerix.android.elsalin;

import android.graphics.Canvas;

public interface CanvasViewUser
{
    public abstract void onDraw(CanvasView canvasView, Canvas canvas);
}
