package com.elrifen.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrifen.library.account.AccountStorage;
import com.elrifen.library.api.AuthEndpoints;
import com.elrifen.library.api.DeviceApiSingleton;
import com.elrifen.library.api.DeviceInfoApi;
import com.elrifen.library.api.DeviceUnbindApi;
import com.elrifen.library.api.KdsLockApi;
import com.elrifen.library.api.KeepAliveApi;
import com.elrifen.library.api.SdkUrlProvider;
import com.elrifen.library.api.TimeZoneApi;
import com.elrifen.library.db.DaoManager;
import com.elrifen.library.device.DeviceDeleter;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.net.Services;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.timezone.TimeZoneCache;
import com.elrifen.library.util.PrefsHolder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;

/**
 * Starts each test with a fresh SDK (its singletons dropped) against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    protected CloudStandIn cloud;

    /** The outcome of one SDK call: "ok", or the error code and message. */
    protected static final class Outcome<T> implements AlfredLibrary.ICallback, INetCallback<T> {
        volatile String result;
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
        LibraryController.instance = null;
        AccountStorage.instance = null;
        PrefsHolder.prefs = null;
        DaoManager.instance = null;
        TimeZoneCache.instance = null;
        DeviceDeleter.instance = null;
        Services.deviceInfo = null;
        SdkUrlProvider.provider = null;
        TimeZoneApi.instance = null;
        AuthEndpoints.instance = null;
        KdsLockApi.api = null;
        DeviceUnbindApi.instance = null;
        DeviceInfoApi.instance = null;
        DeviceApiSingleton.instance = null;
        KeepAliveApi.instance = null;
        cloud = CloudStandIn.start();
        cloud.reset();
    }

    /** Idles the main looper (where SDK callbacks run) until the condition holds, 20 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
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
