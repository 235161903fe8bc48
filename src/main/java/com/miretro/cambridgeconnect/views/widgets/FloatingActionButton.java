/*
 * Draws a circular button: a filled disc in the app's accent colour, with an optional white
 * outline 2dp wide. Its measured diameter depends on the size setting: 40dp for size 1 and 56dp
 * for any other value. Pressing it redraws the fill darker. It is made clickable and focusable, so
 * it takes part in touch and focus handling like a normal button.
 */
package com.miretro.cambridgeconnect.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.miretro.cambridgeconnect.R;

/**
 * Round action button: a filled circle in the accent colour with an optional white stroke.
 * Size 0 is the normal 56dp button, size 1 the 40dp mini one.
 */
public class FloatingActionButton extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int fillColor;
    private boolean strokeVisible = true;
    private int size = 0;

    public FloatingActionButton(final Context context) {
        this(context, null);
    }

    public FloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        fillColor = ContextCompat.getColor(context, R.color.accentColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        // A stroke of 2dp in pixels. For example, at density 2 it is 4px.
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setClickable(true);
        setFocusable(true);
    }

    public void setStrokeVisible(final boolean visible) {
        strokeVisible = visible;
        invalidate();
    }

    public void setSize(final int size) {
        if (this.size != size) {
            this.size = size;
            // Only a real change triggers re-measurement, because the diameter is derived in
            // onMeasure.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // For example, at density 2 the normal size gives 112px. resolveSize may still shrink it
        // to fit an exact or at-most spec.
        final int diameter = (int) ((size == 1 ? 40 : 56) * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(diameter, widthMeasureSpec), resolveSize(diameter, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed state changes the fill colour, so the view must redraw on every state change.
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Shrinks the radius by the stroke width so the outline stays inside the bounds. For
        // example, 112px wide with a 4px stroke gives radius 52.
        final float radius = Math.min(getWidth(), getHeight()) / 2f - strokePaint.getStrokeWidth();
        // A pressed button is drawn a shade darker.
        fillPaint.setColor(isPressed() ? Color.rgb(Color.red(fillColor) * 3 / 4, Color.green(fillColor) * 3 / 4,
                Color.blue(fillColor) * 3 / 4) : fillColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fillPaint);
        if (strokeVisible) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, strokePaint);
        }
    }
}
