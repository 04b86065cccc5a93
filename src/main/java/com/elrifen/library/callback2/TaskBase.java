/*
 * Shared base for tasks that post work to the Android main thread and write logs. One static
 * Handler on the main looper serves all subclasses, so postTask, hasPostTask and the remove
 * methods all act on one queue. Parameters for a VarargsTask can be attached while posting it. The
 * LOG methods forward to Logger under the subclass's simple name.
 */
package com.elrifen.library.callback2;

import android.os.Handler;
import android.os.Looper;

import com.elrifen.library.core.model.FutureException;
import com.elrifen.library.log.Logger;
import com.elrifen.library.model.CloudError;

import java.util.Locale;

public abstract class TaskBase {
    /**
     * Piece size used by the debug-style methods when they split a message.
     */
    private static final int LINE_MAXLENGTH = 3072;
    /**
     * Bound to the main looper when the class loads, so postTask can be called from any thread and
     * the posted tasks run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    public final String TAG = this.getClass().getSimpleName();

    /**
     * Factories for FutureException built from a status and message, from a CloudError, or from a
     * message alone.
     */
    public static FutureException futureException(int status, String message) {
        return new FutureException(status, message);
    }

    public static FutureException futureException(CloudError error) {
        return new FutureException(error);
    }

    public static FutureException futureException(String message) {
        return new FutureException(message);
    }

    public static boolean hasPostTask(Runnable task) {
        // Checks whether this exact Runnable instance is still queued on the shared handler.
        return handler.hasCallbacks(task);
    }

    public static <P> void postTask(long delay, VarargsTask<P> task, P... params) {
        // Stored params are replaced only when some are given, so postTask(task) with no arguments
        // reuses task.params set before the call.
        if ((params != null) && (params.length > 0)) {
            task.params = params;
        }

        // A delay of 0 posts to the end of the queue; any other value waits that many
        // milliseconds.
        if (delay == 0) {
            handler.post(task);
        } else {
            handler.postDelayed(task, delay);
        }
    }

    public static void postTask(long delay, Runnable task) {
        if (delay == 0) {
            handler.post(task);
        } else {
            handler.postDelayed(task, delay);
        }
    }

    /**
     * The overloads without a delay forward to the delayed forms with 0.
     */
    public static <P> void postTask(VarargsTask<P> task, P... params) {
        postTask(0, task, params);
    }

    public static void postTask(Runnable task) {
        postTask(0, task);
    }

    /**
     * Removes only the pending posts of this instance; a task that is already running is not
     * affected.
     */
    public static void removePostTask(Runnable task) {
        handler.removeCallbacks(task);
    }

    public static void removePostTasks() {
        // The null token removes every pending callback and message on the shared handler,
        // including those posted by other tasks.
        handler.removeCallbacksAndMessages(null);
    }

    // --------------------------------------------------------------------------------
    // generic methods
    // --------------------------------------------------------------------------------

    public void LOGCache(String message) {
        // Message is passed to Logger under TAG; the format overloads first format with the
        // default locale.
        Logger.writeTagged(TAG, message);
    }

    public void LOGCache(String format, Object... args) {
        Logger.writeTagged(TAG, String.format(Locale.getDefault(), format, args));
    }

    public void LOGE(String message) {
        Logger.error(TAG, message);
    }

    public void LOGE(String format, Object... args) {
        Logger.error(TAG, String.format(Locale.getDefault(), format, args));
    }

    public void LOGI(String message) {
        Logger.info(TAG, message);
    }

    public void LOGI(String format, Object... args) {
        Logger.info(TAG, String.format(Locale.getDefault(), format, args));
    }

    public void LOGW(String message) {
        Logger.warn(TAG, message);
    }

    public void LOGW(String format, Object... args) {
        Logger.warn(TAG, String.format(Locale.getDefault(), format, args));
    }

    public final boolean isMainThread() {
        // True when the calling thread is the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public final void setKeepConnection(boolean keep) {
        // no-op
    }

    // --------------------------------------------------------------------------------
    // common methods for debugging
    // --------------------------------------------------------------------------------

    // the message is split into chunks of LINE_MAXLENGTH characters; the chunks are not output
    public final void debug(final String message) {
        int msgLength = message.length();
        int s = 0;
        // e steps through multiples of 3072 below the length, and the last piece runs from s to
        // the end. For example, 7000 characters give 0–3072, 3072–6144 and 6144–7000, while an
        // empty message only takes substring(0, 0).
        for (int e = LINE_MAXLENGTH; e < msgLength; e += LINE_MAXLENGTH) {
            message.substring(s, e);
            s = e;
        }
        message.substring(s, msgLength);
    }

    public final void debug(String format, Object... args) {
        // The format overloads use the default locale, so numbers follow the device's locale
        // settings.
        debug(String.format(Locale.getDefault(), format, args));
    }

    public final void error(final String message) {
        // Splits the message the same way as debug.
        int msgLength = message.length();
        int s = 0;
        for (int e = LINE_MAXLENGTH; e < msgLength; e += LINE_MAXLENGTH) {
            message.substring(s, e);
            s = e;
        }
        message.substring(s, msgLength);
    }

    public final void error(String format, Object... args) {
        error(String.format(Locale.getDefault(), format, args));
    }

    public final void trace(final String message) {
        int msgLength = message.length();
        int s = 0;
        for (int e = LINE_MAXLENGTH; e < msgLength; e += LINE_MAXLENGTH) {
            message.substring(s, e);
            s = e;
        }
        message.substring(s, msgLength);
    }

    public final void trace(String format, Object... args) {
        trace(String.format(Locale.getDefault(), format, args));
    }

    public final void verbose(final String message) {
        int msgLength = message.length();
        int s = 0;
        for (int e = LINE_MAXLENGTH; e < msgLength; e += LINE_MAXLENGTH) {
            message.substring(s, e);
            s = e;
        }
        message.substring(s, msgLength);
    }

    public final void verbose(String format, Object... args) {
        verbose(String.format(Locale.getDefault(), format, args));
    }

    public final void warn(final String message) {
        int msgLength = message.length();
        int s = 0;
        for (int e = LINE_MAXLENGTH; e < msgLength; e += LINE_MAXLENGTH) {
            message.substring(s, e);
            s = e;
        }
        message.substring(s, msgLength);
    }

    public final void warn(String format, Object... args) {
        warn(String.format(Locale.getDefault(), format, args));
    }
}
