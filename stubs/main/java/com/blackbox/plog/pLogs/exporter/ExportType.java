package com.blackbox.plog.pLogs.exporter;

/** Stand-in for PLog's export periods (see PLog). */
public enum ExportType {
    TODAY("Today"), LAST_HOUR("LastHour"), WEEKS("Weeks"), LAST_24_HOURS("Last24Hours"), ALL("All");

    private final String type;

    ExportType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
