/*
 * Static helpers that read attribute values through a Resources.Theme. Each TypedArray is recycled
 * right after its one value is read. getThemeStyle builds a separate theme that the colour readers
 * can then query.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the attribute holds in the context's theme, or -1 when it holds none. */
    public static int getColorAttr(Context context, int attr) {
        // -1 is also the int of opaque white (0xFFFFFFFF), so a white colour and a missing one
        // read the same.
        return getColor(context.getTheme(), attr);
    }

    /** The resource id (of a style) that the attribute refers to in the context's theme, or 0. */
    public static int getThemeAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference is returned as its id rather than followed; any
        // other value type, such as a colour literal, gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context's theme with the style laid over it. */
    public static Resources.Theme getThemeStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying into a new theme leaves the context's own theme untouched; force=true lets the
        // style replace attributes the base theme already sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The theme's primary text colour, the one its icons and text are drawn in; -1 if unset. */
    public static int getThemeColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed by the theme's disabledAlpha (half when the theme sets none), for
     * controls that are off.
     */
    public static int getContrastColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The unsigned shift reads alpha as 0..255. For 0xFF112233 with alpha 0.5: 255 * 0.5 =
        // 127.5 rounds to 128 (0x80), giving 0x80112233. The mask keeps the RGB bits.
        return (Math.round((color >>> 24) * alpha) << 24) | (color & 0x00FFFFFF);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, -1);
        // Recycled only after the value is read; the array must not be used afterwards.
        a.recycle();
        return color;
    }
}
