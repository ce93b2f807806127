/*
 * Draws its text in upper case along the lower half of a fixed ellipse, reading left to right, in
 * one colour at size 25.
 */
package com.zalvavik.zalvavik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class PaintViewBottom extends View {

    private Paint mPaintText;
    private Path myArc;
    public String text;

    public PaintViewBottom(Context context, int color, String text) {

        super(context);

        this.text = text;
        this.text = this.text.toUpperCase();

        myArc = new Path();

        // The arc starts at the left end (180°) and sweeps 180° counterclockwise through the
        // bottom to the right, so the text runs left to right rather than upside down.
        myArc.addArc(new RectF(10,0, 240, 160), 180, -180);

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(color);
        mPaintText.setTextSize(25f);

    }

    protected void onDraw(Canvas canvas) {

        canvas.drawTextOnPath(text, myArc, 0, 20, mPaintText);

        // Schedules another onDraw after every draw, so the view keeps redrawing as long as it is
        // shown.
        invalidate();

    }

}
