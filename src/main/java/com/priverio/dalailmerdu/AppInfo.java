package com.priverio.dalailmerdu;

import android.content.Context;

/**
 * The application's own name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the application's label, or 0 when the label is plain text.
     */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        if (nameId != 0) {
            return context.getString(nameId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
