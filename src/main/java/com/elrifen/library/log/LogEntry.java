package com.elrifen.library.log;

/**
 * One log line, written to the log file as JSON and sent to the log server.
 */
public class LogEntry {
    public String level;
    public String tag;
    public String message;
    public String extra;

    public LogEntry(String level, String tag, String message, String extra) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.extra = extra;
    }
}
