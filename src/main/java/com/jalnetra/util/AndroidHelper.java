package com.jalnetra.util;

import android.content.Context;
import android.content.res.TypedArray;

public class AndroidHelper {

    /**
     * Resolves a color attribute of the context's theme, 0 when the theme does not set it.
     */
    public static int getThemeColor(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
