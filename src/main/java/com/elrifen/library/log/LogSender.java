/*
 * Uploads log entries one at a time through the keep-alive API on a background thread that is
 * started on demand. Batches go into the static queue via enqueue, or via Logger.sendEntry, and
 * both lock that queue while they check and start the worker. SendThread drains the queue under
 * the same lock and decides to exit under it too, so an entry added while the worker is quitting
 * gets a new worker. The singleton is created with double-checked locking on the class.
 */
package com.elrifen.library.log;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.net.Services;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LogSender extends TaskBase {

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed object.
     */
    public static volatile LogSender instance;

    public static final ConcurrentLinkedQueue<LogEntry> queue;

    /**
     * Guarded by the queue monitor; when it is null or the thread is dead, the next producer
     * starts a fresh SendThread.
     */
    public SendThread sendThread;

    static {
        queue = new ConcurrentLinkedQueue<LogEntry>();
    }

    public static LogSender getInstance() {
        if (instance == null)
            synchronized (LogSender.class) {
                // The second check stops two racing callers from each creating an instance.
                if (instance == null)
                    instance = new LogSender();
            }

        return instance;
    }

    /**
     * An empty list adds nothing but can still start a worker, which then idles for about a minute
     * and exits.
     */
    public final void enqueue(List<LogEntry> list) {
        synchronized (queue) {
            queue.addAll(list);

            if (sendThread == null || !sendThread.isAlive()) {
                sendThread = new SendThread();
                sendThread.start();
            }
        }
    }

    // Sends queued entries one by one; exits after a minute without work.
    public final class SendThread extends Thread {

        @Override
        public final void run() {
            try {
                trace("### LogSendThread running ...");

                long beginTimestamp = SystemClock.elapsedRealtime();
                do {
                    // Sleeping outside the lock gathers entries that arrive close together without
                    // blocking producers during the wait.
                    sleep(1000);

                    // The lock is held for the whole drain, so producers wait until every queued
                    // entry is sent, at least 250 ms each.
                    synchronized (queue) {
                        try {
                            for (; ; ) {
                                LogEntry entry = queue.poll();
                                if (entry == null)
                                    break;

                                // If this call throws, the catch below ends the pass; the polled
                                // entry is dropped and the rest stay queued.
                                Services.keepAliveApi.sendKeepalive(entry.tag, entry.message, entry.extra, entry.level);
                                sleep(250);

                                // The idle clock restarts after each send. For example, if the
                                // last send is at 10 s, exit happens on the first check past 70 s.
                                beginTimestamp = SystemClock.elapsedRealtime();
                            }
                        } catch (Exception ignored) {
                        }

                        // Deciding to exit under the lock lets the next enqueue start a new thread.
                        if (SystemClock.elapsedRealtime() - beginTimestamp > DateUtils.MINUTE_IN_MILLIS) {
                            // The field is cleared only while it still refers to this thread.
                            if (sendThread == this)
                                sendThread = null;
                            break;
                        }
                    }
                } while (true);

                warn("### LogSendThread hasn't worked for a long time, exit!");
            } catch (Exception ignored) {
            }
        }
    }
}
