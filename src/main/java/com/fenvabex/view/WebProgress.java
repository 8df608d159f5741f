/*
 * Draws a filled rectangle from the left edge whose width is the progress fraction of the view's
 * width, and hides the view at 100 or more.
 */
package com.fenvabex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin bar showing how much of a page has loaded; hidden once it is complete.
 */
public class WebProgress extends View {
    private final Paint paint = new Paint();
    private int progress;

    public WebProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLUE);
    }

    public void setColor(String color) {
        // parseColor throws IllegalArgumentException for a string it cannot parse.
        paint.setColor(Color.parseColor(color));
        invalidate();
    }

    /** progress: 0 to 100. */
    public void setProgress(int progress) {
        this.progress = progress;
        // A value under 100 makes the view visible again, so the bar reappears when a new page
        // starts loading.
        setVisibility(progress < 100 ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a width of 400 at progress 25 draws 400 * 25 / 100f = 100 pixels; the float
        // division keeps fractional widths.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
