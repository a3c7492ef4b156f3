package com.jalnobex.zance;

import android.content.Context;

/**
 * Looks up the app's screens listed in R.array.activity_000_classes.
 */
final class AppActivities
{
    private AppActivities() {}

    /**
     * The title string "CLASS_activity_title" of the screen at index, the class name when it has
     * none, or the app name for an index outside the list.
     */
    static String getTitle(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        if ((index < 0) || (index >= classes.length))
        {
            return context.getString(R.string.app_name);
        }

        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());

        return (id != 0) ? context.getString(id) : classes[index];
    }
}
