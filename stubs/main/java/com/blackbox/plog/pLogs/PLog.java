package com.blackbox.plog.pLogs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the PLog logging library (not in a registry reachable here): the members the
 * log export calls. Logs are files under getLogPath(): one folder per day (yyyyMMdd), one file
 * per hour (yyyyMMddHH.txt).
 */
public final class PLog {
    private static final String logPath = new File(System.getProperty("java.io.tmpdir"), "PLogs").getPath() + File.separator;

    private PLog() {
    }

    public static String getLogPath() {
        return logPath;
    }

    public static String getTimeStampForOutputFile() {
        return new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.US).format(new Date());
    }
}
