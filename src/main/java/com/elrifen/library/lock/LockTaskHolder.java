/*
 * Queues BLE lock commands and sends them one at a time, tracking each task's state (0 waiting, 1
 * running) and timeout. The queue and the sequence counter are static, so every holder shares
 * them. runNext, run through runner on the executor, looks only at the head: it sends a waiting
 * task, and removes the head when sending fails or a running task times out, reporting the error
 * to its listener. The enclosing object must be a LockCommander2, since execute sends through its
 * bleClient.
 */
package com.elrifen.library.lock;

import android.os.SystemClock;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.AlfredError;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

/**
 * lock任务执行类
 */
public abstract class LockTaskHolder extends TaskBase {

    /*
     * Nested classes
     */

    public final class LockTask {

        public LockTask(int t, String n, TaskResultListener c) {
            type = t;
            state = 0;

            name = n;
            callback = c;
            command = 0x00;
            frame = null;
            frameSequence = 0;

            timeout = 0;
            startTime = 0;
        }

        /**
         * Only running tasks with a non-zero timeout can time out; with startTime 1000, timeout
         * 3000 and a clock of 4200 ms, 3200 ms have passed and it returns true.
         */
        public final boolean isTimedOut() {
            if (state != 1) {
                verbose("# This task is not running, skip!");
                return false;
            } else if (timeout == 0) {
                verbose("# This task runs never timeout, skip!");
                return false;
            } else {
                long spent = SystemClock.elapsedRealtime() - startTime;
                if (spent >= timeout) {
                    verbose("# This task runs timeout!(runs %d ms, timeout %d ms)", spent, timeout);
                    return true;
                } else {
                    verbose("# This task runs %d ms (timeout %d ms) already", spent, timeout);
                    return false;
                }
            }
        }

        public final boolean execute() {
            if (this.state == 1) {
                verbose("# This task is already running, skip!");
                return true;
            }

            // Sequence number 0x00 is skipped
            if (this.frameSequence == 0) {
                // A frame sequence is assigned only once, so a resend reuses it. The byte counter
                // wraps from 0xFF to 0x00, which is skipped, giving 0x01; the number is written
                // into byte 1 of a 20-byte frame.
                ++sequence;
                if (sequence == 0x00)
                    ++sequence;
                this.frameSequence = sequence;
                if (null != this.frame && this.frame.length == 20)
                    this.frame[1] = this.frameSequence;
            }

            boolean ret = ((LockCommander2) LockTaskHolder.this).bleClient.transfer(name, frame);

            // The task is marked running and the timeout clock starts only if transfer accepted
            // the frame; otherwise it stays waiting.
            if (ret) {
                state = 1;
                startTime = SystemClock.elapsedRealtime();
            }

            return ret;
        }

        @Override
        public final String toString() {
            return String.format(Locale.getDefault(), "{%d, %d, \"%s\", 0x%02X, 0x%02X}",
                    type, state, name, command, frameSequence);
        }

        /*
         * Fields
         */

        public int type;
        public int state;

        public String name;
        public TaskResultListener callback;
        public byte command;
        public byte[] frame;
        public byte frameSequence;

        /**
         * Milliseconds measured against SystemClock.elapsedRealtime; 0 means no timeout.
         */
        public long timeout;
        public long startTime;
    }

    /*
     * Consts
     */

    public static final LinkedBlockingQueue<LockTask> queue = new LinkedBlockingQueue<>();
    public static byte sequence = 0x00;

    /*
     * Fields
     */

    public static ScheduledExecutorService executor;

    /*
     * Methods
     */

    public final void addTask(final LockTask task) {
        // This LinkedBlockingQueue is unbounded, so add does not fail for capacity; any exception,
        // such as from a null task, is swallowed.
        try {
            boolean ret = queue.add(task);
            verbose("# Task queue add task %s!", ret ? "successfully" : "failded");
        } catch (Exception ignored) {
        }
    }

    /*
     * Implementation
     */

    public final Runnable runner = new Runnable() {
        @Override
        public void run() {
            // Exceptions from runNext are swallowed, so the Runnable never throws to whatever runs
            // it.
            try {
                runNext();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * 执行一条进行中或排队的指令
     */
    public final void runNext() {

        // Holding the queue's monitor keeps two runNext calls from handling the same head task at
        // once.
        synchronized (queue) {
            // Ignoring if there's no task
            if (queue.isEmpty())
                return;

            // Fetching first task
            LockTask task = queue.peek();
            if (null == task) {
                // Drop the empty entry
                queue.remove();
                return;
            }

            verbose("# [handleLockTask] Pick one task %s", task.toString());
            switch (task.state) {
                case 0:
                    // Task waiting, send it
                    if (task.execute())
                        verbose("# This task runs successfully");
                    else {
                        verbose("# This task runs failed!!!");
                        if (null != task.callback)
                            task.callback.onError(AlfredError.REQUEST_FAILED);
                        verbose("# This task will be removd");
                        queue.remove();
                    }
                    break;

                // A running task stays at the head, blocking the ones behind it, until it times
                // out or is removed elsewhere.
                case 1:
                    // Task running
                    if (task.isTimedOut()) {
                        if (null != task.callback)
                            task.callback.onError(AlfredError.REQUEST_TIMEOUT);
                        verbose("# This task will be removd");
                        queue.remove();
                    }
                    break;

                default:
                    break;
            }
        }
    }


}
