/*
 * Measures and draws the app's custom views with native graphics. AspectRatioImageView is sized
 * against a 200 by 100 drawable under different adjust modes, width ratios and a reference
 * ancestor. ScrimInsetsFrameLayout is drawn into a bitmap to check that it paints its inset color
 * only after fitSystemWindows gives it insets.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(String adjust, String widthRatio, String referenceView) {
        // adjust says which sides the view may change, and widthRatio scales its width;
        // referenceView optionally names an ancestor to measure against.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
            .addAttribute(R.attr.widthRatio, widthRatio);
        if (referenceView != null) {
            attrs.addAttribute(R.attr.referenceView, referenceView);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200 by 100 drawable gives the 2:1 ratio behind every expected size below.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // Both specs are EXACTLY, so any size that differs from them shows that the view's own
        // measuring overrode the parent's.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        AspectRatioImageView both = imageView("width|height", "1.0", null);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        // With both sides adjustable in a 300 by 300 box, the width stays 300 and the height
        // becomes 300 / 2 = 150.
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = imageView("width", "1.0", null);
        width.setPadding(0, 10, 0, 10);
        measure(width, 100, 500);
        assertEquals(100, width.getMeasuredWidth());
        // A content width of 100 gives a height of 50, and the 10 + 10 vertical padding brings it
        // to 70.
        assertEquals(70, width.getMeasuredHeight());

        AspectRatioImageView height = imageView("height", "1.0", null);
        measure(height, 500, 60);
        // Only the width may change here: a height of 60 gives a width of 60 * 2 = 120.
        assertEquals(120, height.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsReferenceAncestor() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = imageView("width|height", "0.5", "@android:id/content");
        reference.addView(view);
        measure(view, 400, 400);
        assertEquals(200, view.getMeasuredWidth());
        // The reference is 400 wide and widthRatio is 0.5, so the width becomes 200 and the 2:1
        // ratio gives a height of 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void scrimIsPaintedOnlyOnceInsetsArrive() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        layout.layout(0, 0, 50, 50);
        // Before any insets the layout skips drawing, so the sampled pixel stays transparent.
        assertTrue(layout.willNotDraw());
        assertEquals(Color.TRANSPARENT, topLeftPixel(layout));

        // Insets of 10 at top and bottom make the layout draw; pixel (5, 5) lies in the top band
        // and takes the red inset color.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 10)));
        assertFalse(layout.willNotDraw());
        assertEquals(Color.RED, topLeftPixel(layout));
    }

    private static int topLeftPixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Samples (5, 5), which lies inside the top inset once insets are set.
        return bitmap.getPixel(5, 5);
    }
}
