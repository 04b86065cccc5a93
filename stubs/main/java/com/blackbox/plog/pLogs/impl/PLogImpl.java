/*
 * Holds one fixed export naming configuration: timestamp and file count attached, zip named Logs,
 * empty prefix and postfix.
 */
package com.blackbox.plog.pLogs.impl;

/** Stand-in for PLog's configuration holder (see PLog). */
public final class PLogImpl {
    private static final Config config = new Config();

    private PLogImpl() {
    }

    public static Config getConfig() {
        return config;
    }

    /** Export naming settings. */
    public static final class Config {
        private final Boolean attachTimeStamp = true;
        private final Boolean attachNoOfFiles = true;
        private final String exportFileNamePreFix = "";
        private final String zipFileName = "Logs";
        private final String exportFileNamePostFix = "";

        public Boolean getAttachTimeStamp() { return attachTimeStamp; }
        public Boolean getAttachNoOfFiles() { return attachNoOfFiles; }
        public String getExportFileNamePreFix() { return exportFileNamePreFix; }
        public String getZipFileName() { return zipFileName; }
        public String getExportFileNamePostFix() { return exportFileNamePostFix; }
    }
}
