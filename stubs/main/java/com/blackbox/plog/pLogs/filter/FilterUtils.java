package com.blackbox.plog.pLogs.filter;

import com.blackbox.plog.pLogs.PLog;
import com.blackbox.plog.pLogs.exporter.ExportType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stand-in for PLog's log folders (see PLog). */
public final class FilterUtils {
    private FilterUtils() {
    }

    public static String getRootFolderPath() {
        return PLog.getLogPath();
    }

    /** Today's folder for the periods within a day, the root folder for the others. */
    public static String getPathForType(ExportType type) {
        switch (type) {
            case TODAY:
            case LAST_HOUR:
                return getRootFolderPath() + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            default:
                return getRootFolderPath();
        }
    }
}
