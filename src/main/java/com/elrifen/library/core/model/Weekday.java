/*
 * Turns a seven-slot boolean array into localized text, with index 0 for Sunday through index 6
 * for Saturday as the string resources show. showDescription first calls isIllegal to check that
 * the array has exactly seven entries with at least one set. It then picks a single label for all
 * days, for the Sunday-plus-Saturday pair, or for Monday through Friday. Otherwise it joins the
 * medium day names from showMediumName with commas.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.R;
import com.elrifen.library.util.CommonUtils;

public class Weekday {
    /**
     * Returns true only for a non-null array of length seven with at least one day set; null, a
     * wrong length or all-false give false.
     */
    public static boolean isIllegal(boolean[] days) {
        boolean result = false;
        if (days == null || days.length != 7) {
            return result;
        }

        result = days[0] || days[1] || days[2] || days[3]
                || days[4] || days[5] || days[6];
        return result;
    }

    public static String showMediumName(int dayIndex) {
        // Sunday is the default, so index 0 and any value outside 1 to 6 both yield the Sunday
        // name.
        int resourceId = R.string.day_of_week_medium_sunday;

        switch (dayIndex) {
            case 1:
                resourceId = R.string.day_of_week_medium_monday;
                break;
            case 2:
                resourceId = R.string.day_of_week_medium_tuesday;
                break;
            case 3:
                resourceId = R.string.day_of_week_medium_wednesday;
                break;
            case 4:
                resourceId = R.string.day_of_week_medium_thursday;
                break;
            case 5:
                resourceId = R.string.day_of_week_medium_friday;
                break;
            case 6:
                resourceId = R.string.day_of_week_medium_saturday;
                break;
        }

        return CommonUtils.getResourceString(resourceId);
    }

    public static String showDescription(boolean[] days) {
        String result;

        // Null, wrong-length or all-false input gives an empty string.
        if (!isIllegal(days)) {
            result = "";
        } else if (days[0] && days[1] && days[2] && days[3]
                && days[4] && days[5] && days[6]) {
            result = CommonUtils.getResourceString(R.string.day_of_week_everyday);
        } else if (days[0] && !days[1] && !days[2] && !days[3]
                && !days[4] && !days[5] && days[6]) {
            result = CommonUtils.getResourceString(R.string.day_of_week_weekend);
        } else if (!days[0] && days[1] && days[2] && days[3]
                && days[4] && days[5] && !days[6]) {
            result = CommonUtils.getResourceString(R.string.day_of_week_workday);
        } else {
            StringBuilder builder = new StringBuilder();

            for (int day = 0; day < 7; day++) {
                if (!days[day]) {
                    continue;
                }

                builder.append(showMediumName(day));
                builder.append(',');
            }

            // Drops the trailing comma. At least one day is set on this branch, so the builder is
            // never empty. With Monday and Wednesday set, the builder holds two medium names, each
            // followed by a comma, and this step leaves them joined by a single comma.
            builder.deleteCharAt(builder.length() - 1);
            result = builder.toString();
        }

        return result;
    }
}
