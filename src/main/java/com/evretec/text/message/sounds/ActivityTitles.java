/*
 * Looks up a screen's title by its index in the activity_000_classes array, building a string
 * resource name from that entry and resolving it at run time.
 */
package com.evretec.text.message.sounds;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at that index of activity_000_classes: the string named after the
     * class with "_activity_title" added. An index outside the array gives "".
     */
    public static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier returns 0 for a name with no resource, which also gives "". Example: an
        // entry "Main" looks up the string "Main_activity_title".
        int id = resources.getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}
