package com.priverio.dalailmerdu;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Theme colors and screen facts for the screens.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The theme (style) resource a theme attribute points at, or 0.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The background color that a theme (style) resource gives, or white.
     */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorBackground });
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /**
     * Black or white, whichever reads better on the background.
     */
    public static int getTextColorFor(int backgroundColor) {
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /**
     * The primary text color, dimmed, for indicators that are off.
     */
    public static int getSecondaryTextColor(int backgroundColor, int primaryTextColor) {
        int alpha = (getTextColorFor(backgroundColor) == Color.WHITE) ? 0x80 : 0x70;
        return (primaryTextColor & 0x00FFFFFF) | (alpha << 24);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, in px: the narrower side of the display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
