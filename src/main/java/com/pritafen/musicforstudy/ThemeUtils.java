/*
 * Resolves theme attributes for toolbar controls. A theme overlay is laid over a context, and
 * colours are then read from that context's theme. A secondary colour is derived from an active
 * one using the theme's disabled alpha.
 */
package com.pritafen.musicforstudy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the screens' theme: the toolbar theme and the colours of the controls drawn on it. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme names, 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final resource. An attribute that
        // holds a literal value rather than a resource gives a resourceId of 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme (e.g. a toolbar theme overlay) laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of controls in the context: its primary text colour. */
    public static int getControlColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed as the context's theme dims disabled controls (its disabledAlpha). */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme does not set disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and scales only the alpha byte. For example, opaque white 0xFFFFFFFF
        // with alpha 0.5 gives round(255 × 0.5) = 128, so the result is 0x80FFFFFF.
        return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }

    /** The colour an attribute of the context's theme gives (the default colour of a colour list). */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Gives 0, fully transparent, when the attribute is absent.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
