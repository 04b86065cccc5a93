/*
 * Stores log entries as JSON lines in a cache file under the base directory and later replays that
 * file to LogSender. Logger.writeEntry puts entries on the static queue and starts a WriteThread,
 * which appends them and exits after a minute without work. Logger.startReadThread starts a
 * ReadThread that waits until the device is online, parses the file, passes the entries to
 * LogSender.enqueue, deletes the file and reopens the writer on a new one. Both threads hold the
 * queue monitor while they use the file and writer, so appends and the read-delete-reopen sequence
 * never overlap.
 */
package com.elrifen.library.log;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.util.CommonUtils;
import com.elrifen.library.util.FileUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class LogWriter extends TaskBase {

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed object.
     */
    public static volatile LogWriter instance;

    /**
     * Its monitor guards the writer and file as well as the entries.
     */
    public static final LinkedBlockingQueue<LogEntry> queue;

    public File logFile;
    /**
     * ReadThread closes and replaces this writer, so it is only touched while the queue lock is
     * held.
     */
    public BufferedWriter writer;
    public Gson gson;

    public WriteThread writeThread;
    public ReadThread readThread;

    static {
        queue = new LinkedBlockingQueue<>();
    }

    /**
     * The file is opened as soon as the singleton is built, so the first getInstance call creates
     * it.
     */
    public LogWriter() {
        openLogFile();
    }

    public static LogWriter getInstance() {
        if (instance == null)
            synchronized (LogWriter.class) {
                if (instance == null)
                    instance = new LogWriter();
            }

        return instance;
    }

    /**
     * Any exception is swallowed, which leaves writer and gson as they were before the call.
     */
    public final void openLogFile() {
        try {
            logFile = new File(FileUtils.getBaseDir() + "/keep/cache.log");
            trace("# logFile path: %s", logFile.getPath());
            trace("# logFile size: %d bytes", logFile.length());

            // mkdirs runs inside the trace arguments, so dropping the trace call would also stop
            // the directory from being created; the same holds for createNewFile below.
            if (!logFile.getParentFile().exists())
                trace("# Mkdirs \"%s\" %s", logFile.getParentFile().getPath(), logFile.getParentFile().mkdirs() ? "success" : "failed!");
            if (!logFile.exists())
                trace("# Create \"%s\" %s", logFile.getPath(), !logFile.createNewFile() ? "failed!" : "success");

            // Append mode keeps the earlier lines when the file is reopened.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
            gson = new Gson();
        } catch (Exception ignored) {
        }
    }

    // Appends queued entries to the log file as JSON lines; exits after a minute without work.
    public final class WriteThread extends Thread {

        @Override
        public final void run() {
            try {
                trace("### LogWriteThread running ...");

                long beginTimestamp = SystemClock.elapsedRealtime();
                do {
                    sleep(1000);

                    // Holding the lock means ReadThread cannot close or swap the writer in the
                    // middle of an entry.
                    synchronized (queue) {
                        try {
                            for (; ; ) {
                                LogEntry entry = queue.poll();
                                if (entry == null)
                                    break;

                                // Gson's compact output keeps each entry on one line, which the
                                // line-by-line parsing in ReadThread depends on. An IOException
                                // ends this pass, and the polled entry is lost.
                                writer.write(gson.toJson(entry));
                                writer.newLine();
                                // Flushing each entry puts it in the file before a later
                                // ReadThread reads the file.
                                writer.flush();

                                beginTimestamp = SystemClock.elapsedRealtime();
                            }
                        } catch (IOException ignored) {
                        }

                        // Deciding to exit under the lock lets the next writeEntry start a new thread.
                        if (SystemClock.elapsedRealtime() - beginTimestamp > DateUtils.MINUTE_IN_MILLIS) {
                            if (writeThread == this)
                                writeThread = null;
                            break;
                        }
                    }
                } while (true);

                warn("### LogWriteThread hasn't worked for a long time, exit!");
            } catch (Exception ignored) {
            }
        }
    }

    // Waits for a network connection, hands the stored entries to the sender and recreates an empty log file.
    public final class ReadThread extends Thread {

        @Override
        public final void run() {
            try {
                // The lock is held for the whole run, including up to a minute waiting for the
                // network, so writeEntry callers block for that long.
                synchronized (queue) {
                    try {
                        trace("### LogReadThread running ...");

                        // One timestamp bounds the network wait and is also reported as the read
                        // cost.
                        long beginTimestamp = SystemClock.elapsedRealtime();

                        // A missing or empty file returns at once, without waiting for a
                        // connection.
                        if (logFile == null || !logFile.exists() || logFile.length() == 0) {
                            warn("### Nothing to read, LogReadThread finish!");
                            return;
                        }

                        // Connectivity is polled once a second. If the device stays offline, the
                        // thread gives up after about 60 s and leaves the file untouched.
                        while (!CommonUtils.hasInternetConnection()) {
                            if (SystemClock.elapsedRealtime() - beginTimestamp <= DateUtils.MINUTE_IN_MILLIS) {
                                sleep(1000);
                            } else {
                                warn("### LogReadThread hasn't worked for a long time, exit!");
                                return;
                            }
                        }

                        ArrayList<LogEntry> list = new ArrayList();
                        BufferedReader reader = null;

                        try {
                            reader = new BufferedReader(new FileReader(logFile));

                            String line;
                            while ((line = reader.readLine()) != null) {
                                try {
                                    // Each bad line is skipped on its own, so one corrupt record
                                    // does not lose the others.
                                    LogEntry entry = gson.fromJson(line, LogEntry.class);
                                    list.add(entry);
                                } catch (Exception ignored) {
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                // This finally block runs even if opening or reading failed.
                                // Entries parsed so far are still forwarded, and the file is
                                // deleted either way.
                                trace("### Read from logFile %d lines data, cost %d ms", list.size(), SystemClock.elapsedRealtime() - beginTimestamp);

                                if (list.size() > 0)
                                    LogSender.getInstance().enqueue(list);
                                if (reader != null)
                                    reader.close();

                                // The old handle is closed before the delete. The new
                                // FileOutputStream then creates an empty file at the same path.
                                if (writer != null) {
                                    writer.close();
                                    writer = null;
                                }

                                trace("# Delete \"%s\" %s", logFile.getPath(), logFile.delete() ? "success" : "failed!");

                                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
                            } catch (Exception ignored) {
                            }
                        }

                        warn("### LogReadThread finish!");
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
