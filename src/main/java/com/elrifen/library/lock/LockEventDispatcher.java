/*
 * Routes lock events to every registered DeviceContext whose deviceId matches. Contexts are held
 * in one static list of weak references shared by all dispatchers, so registering does not keep a
 * context alive. Each traversal holds the list's lock, which a synchronizedList needs for
 * iteration. Entries whose context has been collected are pruned as they are met.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.AlfredError;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class LockEventDispatcher extends TaskBase {

    public static final List<WeakReference<DeviceContext>> listeners
                                    = Collections.synchronizedList(new LinkedList<WeakReference<DeviceContext>>());

    public final void dispatchRecord(String deviceId, KdsLockRecord record) {
        synchronized (listeners) {
            Iterator<WeakReference<DeviceContext>> it = listeners.iterator();
            while (it.hasNext()) {
                DeviceContext ctx = it.next().get();
                if (ctx == null) {
                    it.remove();
                    continue;
                }
                if (TextUtils.equals(ctx.deviceId, deviceId)) {
                    // Records are posted through postTask to the session's recordDispatcher. This
                    // assumes each listener is an AbstractLockSession, or the cast throws.
                    postTask(((AbstractLockSession)ctx.listener).recordDispatcher, record);
                }
            }
        }
    }

    public final void dispatchResult(LockDevice lock, AlfredError error) {
        synchronized (listeners) {
            Iterator<WeakReference<DeviceContext>> it = listeners.iterator();
            while (it.hasNext()) {
                DeviceContext ctx = it.next().get();
                if (ctx == null) {
                    it.remove();
                    continue;
                }
                if (TextUtils.equals(ctx.deviceId, lock.deviceId)) {
                    // Results go straight to the context's channel on the calling thread, unlike
                    // records.
                    ctx.channel.onConnectFailed(lock, error);
                }
            }
        }
    }
}
