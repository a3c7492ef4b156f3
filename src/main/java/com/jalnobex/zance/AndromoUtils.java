package com.jalnobex.zance;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the screens.
 */
final class AndromoUtils
{
    private AndromoUtils() {}

    /**
     * The resource id that attr points at in the context's theme, or 0.
     */
    static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The color of attr in the context's theme, or 0 when the theme has none.
     */
    static int getAttrColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });

        try
        {
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    static int getPrimaryTextColor(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, or fallback when the theme has none.
     */
    static int getSecondaryTextColor(Context context, int fallback)
    {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);

        return (color != 0) ? color : fallback;
    }
}
