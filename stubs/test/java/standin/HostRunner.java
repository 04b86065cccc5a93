// Host runner: the start of this build, standing in for Android and the Dart side. Under
// Robolectric it starts the app as Android does (the manifest's Application, then MainActivity
// through the stand-in Flutter engine), starts the stand-ins the channels reach, sends each call
// of a calls file through the engine's BinaryMessenger and prints one line per reply:
// "success <json>", "error <code> <message> <details>" or "notImplemented".
// A calls file has one call a line: channel suffix, method, JSON arguments (may be left out);
// blank lines and lines starting with # are skipped. Run: see README ("Start").
package standin;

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
import com.elrifen.library.ble.BleScannerManager;
import com.elrifen.library.business.wifidev.CommandTaskDevice;
import com.elrifen.library.core.ble.BleScanner;
import com.elrifen.library.db.DaoManager;
import com.elrifen.library.device.DeviceDeleter;
import com.elrifen.library.device.LockKeyScanner;
import com.elrifen.library.lock.BleConnectionManager;
import com.elrifen.library.lock.BleGattCallback;
import com.elrifen.library.lock.CommandDispatcher;
import com.elrifen.library.lock.LockCommander2;
import com.elrifen.library.lock.LockEventDispatcher;
import com.elrifen.library.lock.LockTaskHolder;
import com.elrifen.library.lock.SessionKeys;
import com.elrifen.library.net.Services;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.session.SessionState;
import com.elrifen.library.timezone.TimeZoneCache;
import com.elrifen.library.util.PrefsHolder;
import com.example.flutterapp.MainActivity;
import com.example.flutterapp.alfred.AlfredManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import standin.bridge.BridgeStandIn;
import standin.cloud.CloudStandIn;
import standin.lock.SmartLock;
import standin.unlock.UnlockLock;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    private static final long STEP_MS = 10;
    // Arguments as Flutter's codec hands them to Android: whole numbers as Integer (Long if wider).
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(in -> {
        String number = in.nextString();
        try {
            long value = Long.parseLong(number);
            return value == (int) value ? (Number) (int) value : (Number) value;
        } catch (NumberFormatException e) {
            return Double.parseDouble(number);
        }
    }).create();

    public final UnlockLock unlockLock = new UnlockLock();
    /** Two smart locks in range: one free to pair, one already bound to the app's account. */
    public final SmartLock freeLock = new SmartLock("LOCK000000001", "C0:FF:EE:00:10:01");
    public final SmartLock boundLock = new SmartLock("LOCK000000002", "C0:FF:EE:00:10:02");
    private CloudStandIn cloud;
    /** The bridge B1, with the networks Home and Office in its reach. */
    public BridgeStandIn bridge;
    public MainActivity activity;
    private BinaryMessenger messenger;
    private String channelPrefix;
    private final long timeoutMs = Long.getLong("timeout", 120) * 1000;

    /** Runs the calls file named by -Dcalls. */
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("-Dcalls=<file of calls> is missing");
        }
        start();
        try {
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] part = line.split("\\s+", 3);
                System.out.println(call(part[0], part.length > 1 ? part[1] : "", part.length > 2 ? part[2] : null));
            }
        } finally {
            stop();
        }
    }

    /** Starts the stand-ins, then MainActivity; the Application was started by Robolectric. */
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.err;
        }
        freshProcess();
        unlockLock.start(RuntimeEnvironment.getApplication());
        freeLock.start();
        boundLock.start();
        bridge = BridgeStandIn.start(RuntimeEnvironment.getApplication(), "B1", "Home", "Office");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        Field alfred = MainActivity.class.getDeclaredField("ALFRED_CHANNEL");
        alfred.setAccessible(true);
        String name = (String) alfred.get(activity);
        channelPrefix = name.substring(0, name.lastIndexOf('/') + 1);
    }

    /** A new process: no singleton of the app or the SDK holds anything of an earlier start. */
    private static void freshProcess() throws Exception {
        Field instance = AlfredManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        freshSdk();
        freshBle();
        SessionState.kdsLockList.clear();
        SessionState.gatewayList.clear();
        SessionState.lockMap.clear();
        SessionState.bridgeMap.clear();
        CommandTaskDevice.pendingTasks.clear();
    }

    /** The SDK's cloud-side singletons (session, storage, API clients) hold nothing of an earlier start. */
    public static void freshSdk() {
        LibraryController.instance = null;
        AccountStorage.instance = null;
        PrefsHolder.prefs = null;
        DaoManager.instance = null;
        TimeZoneCache.instance = null;
        DeviceDeleter.instance = null;
        Services.timeZoneApi = null;
        SdkUrlProvider.provider = null;
        TimeZoneApi.instance = null;
        AuthEndpoints.instance = null;
        KdsLockApi.api = null;
        DeviceUnbindApi.instance = null;
        DeviceInfoApi.instance = null;
        DeviceApiSingleton.instance = null;
        KeepAliveApi.instance = null;
    }

    /** The SDK's BLE side (task runner, transport, scanner) holds nothing of an earlier start. */
    public static void freshBle() {
        if (LockTaskHolder.executor != null) {
            LockTaskHolder.executor.shutdownNow();
        }
        LockTaskHolder.executor = null;
        LockTaskHolder.queue.clear();
        LockEventDispatcher.listeners.clear();
        BleConnectionManager.instance = null;
        LockCommander2.instance = null;
        BleGattCallback.instance = null;
        CommandDispatcher.instance = null;
        SessionKeys.instance = null;
        LockKeyScanner.instance = null;
        BleScanner.instance = null;
        BleScanner.created = false;
        BleScannerManager.sInstance = null;
    }

    public void stop() throws Exception {
        unlockLock.stop();
        freeLock.stop();
        boundLock.stop();
        bridge.stop();
        if (cloud != null) {
            CloudStandIn.stop();
        }
    }

    /** The cloud stand-in, started at the first need: it holds a port that other runs may want. */
    public CloudStandIn cloud() throws IOException {
        if (cloud == null) {
            cloud = CloudStandIn.start();
            cloud.reset();
            freeLock.knownTo(cloud);
            boundLock.boundTo(cloud, AlfredManager.ALLY_NAME);
        }
        return cloud;
    }

    /** Sends one call as the Dart side does and waits for its reply, idling the main looper. */
    public String call(String channel, String method, String jsonArguments) throws Exception {
        if (channel.equals("alfred")) {
            cloud();
        }
        Object arguments = jsonArguments == null ? null : GSON.fromJson(jsonArguments, Object.class);
        Reply reply = new Reply();
        try {
            messenger.send(channelPrefix + channel, new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // The engine answers a handler's exception as an error.
            reply.error("error", e.getMessage(), null);
        }
        idleUntil(() -> reply.line != null, timeoutMs);
        return reply.line == null ? "no reply" : reply.line;
    }

    /** Lets the app and the stand-ins run for the given real time. */
    public void idle(long seconds) throws InterruptedException {
        idleUntil(() -> false, seconds * 1000);
    }

    /**
     * Idles the main looper until the condition holds. Its clock moves with the real one, so the
     * SDK's delays and timeouts keep their length against the stand-ins' threads.
     */
    private void idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        Looper main = Looper.getMainLooper();
        long last = System.nanoTime();
        long end = last + ms * 1_000_000;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(main).idle();
            if (!condition.getAsBoolean()) {
                Thread.sleep(STEP_MS);
                long now = System.nanoTime();
                shadowOf(main).idleFor(Duration.ofNanos(now - last));
                last = now;
            }
        }
    }

    /** A reply that, as Flutter's, may be given once. */
    private static final class Reply implements MethodChannel.Result {
        volatile String line;

        @Override
        public void success(Object result) {
            answer("success " + GSON.toJson(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error " + errorCode + " " + errorMessage + " " + errorDetails);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
        }

        private synchronized void answer(String text) {
            if (line != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            line = text;
        }
    }
}
