/*
 * Collects the files under a folder recursively, by last-modified age or by name prefix, and
 * returns them with the folder path.
 */
package com.blackbox.plog.pLogs.filter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Triple;

/** Stand-in for PLog's file selection (see PLog): the log files under a folder, by age or name. */
public final class FileFilter {
    private static final long HOUR = 3600_000L;

    private FileFilter() {
    }

    public static Pair<List<File>, String> getFilesForToday(String path) {
        return new Pair<>(filesNewerThan(path, 24 * HOUR), path);
    }

    public static Pair<List<File>, String> getFilesForLastHour(String path) {
        return new Pair<>(filesNewerThan(path, HOUR), path);
    }

    public static Pair<List<File>, String> getFilesForLastWeek(String path) {
        return new Pair<>(filesNewerThan(path, 7 * 24 * HOUR), path);
    }

    public static Pair<List<File>, String> getFilesForLast24Hours(String path) {
        return new Pair<>(filesNewerThan(path, 24 * HOUR), path);
    }

    public static Pair<List<File>, String> getFilesForAll(String path) {
        return new Pair<>(filesNewerThan(path, Long.MAX_VALUE), path);
    }

    /** The files in the folder whose names start with one of the given names. */
    public static Triple<List<File>, Integer, String> getFilesForDate(String path, List<String> names) {
        List<File> files = new ArrayList<>();
        for (File f : listAll(new File(path))) {
            for (String name : names) {
                if (f.getName().startsWith(name)) {
                    files.add(f);
                    break;
                }
            }
        }
        return new Triple<>(files, files.size(), path);
    }

    private static List<File> filesNewerThan(String path, long ageMs) {
        long since = ageMs == Long.MAX_VALUE ? Long.MIN_VALUE : System.currentTimeMillis() - ageMs;
        List<File> files = new ArrayList<>();
        for (File f : listAll(new File(path))) {
            if (f.lastModified() >= since) files.add(f);
        }
        return files;
    }

    private static List<File> listAll(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children == null) return files;
        for (File f : children) {
            if (f.isDirectory()) files.addAll(listAll(f));
            else files.add(f);
        }
        return files;
    }
}
