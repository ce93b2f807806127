/*
 * Image view that acts as a colour-picking loupe. onTouchEvent stores each touch position in
 * static fields, notes whether a finger is still down, and invalidates. onDraw paints the image
 * normally and, while touching, overlays a circle filled with the same bitmap enlarged around that
 * point, plus a white ring. Because the coordinates are static, all instances share them, and
 * other classes can read them without holding the view.
 */
package com.zalvavik.zalvavik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that keeps the last touch point (view coordinates) in mCenterX / mCenterY, where
 * the screen reads the colour under the finger, and draws a magnifier circle there while touched:
 * radius in dp, the image enlarged mFactor times.
 */
public class ImageColorPicker extends AppCompatImageView {

    /**
     * Static, so the last touch on any instance overwrites these; the values stay after the finger
     * lifts.
     */
    public static float mCenterX;
    public static float mCenterY;

    /**
     * In dp; onDraw multiplies it by the display density, so 25 dp at density 2 gives a 50 px
     * radius.
     */
    private int radius = 25;
    private int mFactor = 2;
    /**
     * True from a touch until ACTION_UP or ACTION_CANCEL; the magnifier is drawn only while it
     * holds.
     */
    private boolean touching;
    private final Paint magnifierPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    public ImageColorPicker(Context context) {
        this(context, null);
    }

    public ImageColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A 2 dp ring drawn over the magnified circle so its edge stands out against the image.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public int getMFactor() {
        return mFactor;
    }

    public void setMFactor(int mFactor) {
        this.mFactor = mFactor;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mCenterX = event.getX();
        mCenterY = event.getY();
        int action = event.getActionMasked();
        // Down and move events keep the magnifier showing; returning true consumes every event, so
        // the view keeps receiving the rest of the gesture.
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        // Only a bitmap drawable can feed the shader; any other drawable shows just the plain
        // image.
        if (!touching || !(drawable instanceof BitmapDrawable)) return;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) return;
        float r = radius * getResources().getDisplayMetrics().density;
        // The image as shown, enlarged mFactor times around the touch point.
        shaderMatrix.set(getImageMatrix());
        // The image matrix maps bitmap pixels to where they appear on screen. Post-scaling about
        // the touch point keeps the pixel under the finger fixed while its neighbours spread out:
        // with mFactor 2, a pixel 10 px right of the finger is drawn 20 px right.
        shaderMatrix.postScale(mFactor, mFactor, mCenterX, mCenterY);
        // CLAMP repeats the edge pixels where the circle reaches past the bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        magnifierPaint.setShader(shader);
        canvas.drawCircle(mCenterX, mCenterY, r, magnifierPaint);
        canvas.drawCircle(mCenterX, mCenterY, r, borderPaint);
    }
}
