package com.blackbox.plog.pLogs.filter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for PLog's custom export filter (see PLog): days (yyyyMMdd), hours (HH), file names. */
public class PlogFilters {
    private final List<String> dates;
    private final List<String> hours;
    private final List<String> files;

    public PlogFilters(List<String> dates, List<String> hours, List<String> files) {
        this.dates = new ArrayList<>(dates);
        this.hours = new ArrayList<>(hours);
        this.files = new ArrayList<>(files);
    }

    public List<String> getDates() { return dates; }
    public List<String> getHours() { return hours; }
    public List<String> getFiles() { return files; }
}
