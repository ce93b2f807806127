/*
 * Draws its text in upper case along the upper half of a fixed ellipse, reading left to right, in
 * one colour at size 25.
 */
package com.zalvavik.zalvavik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class PaintView extends View {

    private Paint mPaintText;
    private Path myArc;
    private Canvas canvas;
    private StringBuffer text;

    public PaintView(Context context, int color, String text) {

        super(context);

        text = text.toUpperCase();
        this.text = new StringBuffer(text);

        myArc = new Path();

        // The arc starts at the left end (-180°, with angles measured clockwise from 3 o'clock)
        // and sweeps 180° clockwise over the top to the right end; the bounds are fixed pixels and
        // do not scale with the view.
        myArc.addArc(new RectF(10,0, 250, 150), -180, 180);

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(color);
        mPaintText.setTextSize(25f);

    }

    protected void onDraw(Canvas canvas) {

        this.canvas = canvas;

        canvas.drawTextOnPath(String.valueOf(text), myArc, 0, 20, mPaintText);

    }

}
