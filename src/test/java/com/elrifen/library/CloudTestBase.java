/*
 * Gives each Robolectric test a reset SDK and a running, reset CloudStandIn, plus helpers that
 * wait for asynchronous SDK callbacks. Outcome records the first result of an SDK or network
 * callback, and await polls waitFor until that result is set. waitFor drives the main looper while
 * it polls. initAndSignIn chains init and signIn and asserts that both succeed, so subclasses call
 * it before any call that needs a session.
 */
package com.elrifen.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrifen.library.model.AlfredError;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.HostRunner;
import standin.cloud.CloudStandIn;

/**
 * Starts each test with a fresh SDK (its singletons dropped) against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    protected CloudStandIn cloud;

    /** The outcome of one SDK call: "ok", or the error code and message. */
    protected static final class Outcome<T> implements AlfredLibrary.ICallback, INetCallback<T> {
        /**
         * Also the completion flag: "ok" on success, else the failure message; a null message
         * leaves it null, so await runs to the 20 s limit.
         */
        volatile String result;
        /**
         * volatile so that a write from a callback thread is seen by the polling loop in waitFor.
         */
        volatile T data;
        volatile AlfredError error;
        volatile int code;

        @Override public void onSuccess() { result = "ok"; }
        @Override public void onFailed(AlfredError e, String message) { error = e; result = message; }
        @Override public void onSuccess(T d) { data = d; result = "ok"; }
        @Override public void onError(int c, String message) { code = c; result = message; }

        Outcome<T> await() {
            waitFor(() -> result != null);
            return this;
        }
    }

    @Before
    public void freshSdk() throws Exception {
        // Drops the SDK singletons first, so nothing from an earlier test leaks into this one.
        HostRunner.freshSdk();
        cloud = CloudStandIn.start();
        // Clears whatever state the previous test left in the cloud.
        cloud.reset();
    }

    /** Idles the main looper (where SDK callbacks run) until the condition holds, 20 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        // Returns silently on timeout, so the caller's own assertion reports the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Moves the looper's clock 100 ms ahead and runs the tasks that fall due, so delayed
            // timeouts fire. Each pass also sleeps at least 10 ms, so there are at most about 2000
            // passes and about 200 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep lets background threads progress. An interrupt is ignored and
                // polling goes on.
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected void initAndSignIn(String account, String token) {
        Outcome<Void> init = new Outcome<>();
        AlfredLibrary.init(RuntimeEnvironment.getApplication(), init);
        assertEquals("ok", init.await().result);
        Outcome<Void> signIn = new Outcome<>();
        AlfredLibrary.signIn(account, token, signIn);
        assertEquals("ok", signIn.await().result);
    }
}
