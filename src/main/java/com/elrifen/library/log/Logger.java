/*
 * Static entry points that build LogEntry objects from level, tag, message and extra strings. They
 * route each entry either to LogWriter's file queue or to LogSender's upload queue. writeEntry and
 * sendEntry add to a queue and start its worker while holding that queue's monitor, which is the
 * lock each worker holds when it decides to exit. The async variants move that locking onto
 * CompletableFuture's default pool, and the varargs helpers unpack a params array into those
 * calls.
 */
package com.elrifen.library.log;

import java.util.AbstractCollection;
import java.util.concurrent.ConcurrentLinkedQueue;

import java9.util.concurrent.CompletableFuture;

public final class Logger {

    public static void writeEntry(String level, String tag, String message, String extra) {
        LogWriter logWriter = LogWriter.getInstance();
        // This is the same object WriteThread locks, so the add and the thread check here are
        // atomic with its exit decision.
        AbstractCollection queue = LogWriter.queue;
        synchronized (queue) {
            queue.add(new LogEntry(level, tag, message, extra));

            if (logWriter.writeThread == null || !logWriter.writeThread.isAlive()) {
                logWriter.writeThread = logWriter.new WriteThread();
                logWriter.writeThread.start();
            }
        }
    }

    public static void sendEntry(String level, String tag, String message, String extra) {
        LogSender logSender = LogSender.getInstance();
        LogEntry entry = new LogEntry(level, tag, message, extra);

        ConcurrentLinkedQueue<LogEntry> queue = LogSender.queue;
        synchronized (queue) {
            queue.add(entry);

            if (logSender.sendThread == null || !logSender.sendThread.isAlive()) {
                logSender.sendThread = logSender.new SendThread();
                logSender.sendThread.start();
            }
        }
    }

    /**
     * No lock is taken here; ReadThread orders itself against writes through the queue lock once
     * it runs.
     */
    public static void startReadThread() {
        LogWriter logWriter = LogWriter.getInstance();
        if (logWriter.readThread == null || !logWriter.readThread.isAlive()) {
            logWriter.readThread = logWriter.new ReadThread();
            logWriter.readThread.start();
        }
    }

    public static void writeAsync(String level, String tag, String message, String extra) {
        // runAsync with no executor uses the backport's default pool. The returned future is
        // discarded, so failures are not observed.
        CompletableFuture.runAsync(() -> writeEntry(level, tag, message, extra));
    }

    public static void sendAsync(String level, String tag, String message, String extra) {
        CompletableFuture.runAsync(() -> sendEntry(level, tag, message, extra));
    }

    /**
     * With exactly five params, params[1] through params[4] go to writeAsync in that order. With
     * any other length of two or more, params[1] goes first and the rest are empty strings;
     * params[0] is not used.
     */
    public static void writeTagged(String... params) {
        if (params.length < 2)
            return;

        String level = params[0],
                message = params[1];

        if (params.length == 5) {
            String tag = params[2],
                    clz = params[3],
                    mtd = params[4];
            writeAsync(message, tag, clz, mtd);
        } else
            writeAsync(message, "", "", "");
    }

    // The level argument is not used; the entry is built from params[1..4].
    public static void sendTagged(String level, String... params) {
        // The else branch reads params[1]; warn, info and error return before calling when fewer
        // than two params are given.
        if (params.length == 5) {
            String message = params[1],
                    tag = params[2],
                    clz = params[3],
                    mtd = params[4];

            sendAsync(message, tag, clz, mtd);
        } else
            sendAsync(params[1], "", "", "");
    }

    /**
     * The locals are not passed on, because sendTagged reads the original array again.
     */
    public static void warn(String... params) {
        if (params.length < 2)
            return;

        String message = params[0],
                tag = params[1];

        sendTagged("WARN", params);
    }

    public static void info(String... params) {
        if (params.length < 2)
            return;

        String message = params[0],
                tag = params[1];

        sendTagged("INFO", params);
    }

    public static void error(String... params) {
        if (params.length < 2)
            return;

        String message = params[0],
                tag = params[1];

        sendTagged("ERROR", params);
    }
}
