/*
 * Gives a RelativeLayout the same edge scrim as the frame and linear variants. The insetForeground
 * drawable is read at construction, and fitSystemWindows stores the insets and enables drawing
 * when the drawable exists. After the children are drawn, draw fills the top, bottom, left and
 * right strips. The drawable is linked to this view only while it is attached.
 */
package com.pritafen.musicforstudy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    public interface RelativeLayoutInsetsCallback {

    }

    /**
     * Null until fitSystemWindows runs; until then draw adds nothing.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Shared by the four strips so that no Rect is allocated per frame.
     */
    private Rect scrimBounds = new Rect();
    private RelativeLayoutInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {

        // Reads the frame layout's styleable, so the insetForeground attribute applies here too.
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();

        // Drawing stays off unless fitSystemWindows later finds a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {

            int count = canvas.save();

            // The scroll offset keeps the strips fixed at the visible edges while content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            // Example: a height of 1280 and insets.bottom of 96 give a strip from y 1184 to 1280.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Example: insets.left of 24 gives x 0 to 24, between the top and bottom strips.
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
        // A copy, so later changes to the caller's Rect do not alter the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true without calling super consumes the insets and applies no padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable's own invalidations redraw this view. The link is removed on
            // detach.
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

    public void setOnInsetsCallback(RelativeLayoutInsetsCallback relativeLayoutInsetsCallback) {
        this.insetsCallback = relativeLayoutInsetsCallback;
    }
}
