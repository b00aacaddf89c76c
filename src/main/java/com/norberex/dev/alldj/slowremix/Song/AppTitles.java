/*
 * Static helpers that find the app label's string resource id from the application info and turn a
 * string resource id into text.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;

/**
 * The app's title, used where a text names the app.
 */
public final class AppTitles {

    private AppTitles() {
    }

    /** The string resource of the app's label. */
    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
