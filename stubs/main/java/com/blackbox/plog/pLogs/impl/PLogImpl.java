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
        private Boolean attachTimeStamp = true;
        private Boolean attachNoOfFiles = true;
        private String exportFileNamePreFix = "";
        private String zipFileName = "Logs";
        private String exportFileNamePostFix = "";

        public Boolean getAttachTimeStamp() { return attachTimeStamp; }
        public void setAttachTimeStamp(Boolean value) { attachTimeStamp = value; }
        public Boolean getAttachNoOfFiles() { return attachNoOfFiles; }
        public void setAttachNoOfFiles(Boolean value) { attachNoOfFiles = value; }
        public String getExportFileNamePreFix() { return exportFileNamePreFix; }
        public String getZipFileName() { return zipFileName; }
        public String getExportFileNamePostFix() { return exportFileNamePostFix; }
    }
}
