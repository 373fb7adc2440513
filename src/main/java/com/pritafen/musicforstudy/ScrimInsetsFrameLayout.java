/*
 * Draws a scrim drawable over the four edge strips given by the system window insets, on top of
 * the children. The drawable comes from the insetForeground attribute. fitSystemWindows keeps a
 * copy of the insets, turns drawing on when a drawable exists and posts a redraw. draw then paints
 * the top, bottom, left and right strips. The drawable's callback points at this view only while
 * the view is attached.
 */
package com.pritafen.musicforstudy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface FrameLayoutInsetsCallback {

    }

    /**
     * Null until the first fitSystemWindows call; draw paints nothing before then.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Reused for each strip so that draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();

    private FrameLayoutInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {

        // The linear and relative layouts read the same attribute of this styleable.
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();

        // Drawing stays off until fitSystemWindows enables it for a non-null drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {

            int count = canvas.save();

            // Shifts by the scroll offset so the strips stay at the view's visible edges while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            // Example: a height of 1000 and insets.bottom of 48 give a strip from y 952 to 1000.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips span only the space between the top and bottom strips, so the
            // corners are not painted twice.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(count);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the caller's Rect do not move the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returns true without calling super, so no padding is applied for the insets and they
        // count as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable's own invalidations redraw this view. The callback is cleared on
            // detach so the drawable no longer refers to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(FrameLayoutInsetsCallback frameLayoutInsetsCallback) {
        this.insetsCallback = frameLayoutInsetsCallback;
    }
}
