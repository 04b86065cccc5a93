/*
 * Singleton that drives library initialization and the signed-in account. initialize keeps the
 * caller's callback as a busy marker and signs out first when an account record loads. It then
 * posts the success task. performInit, run on an InitThread, gathers device data, sets up the
 * shared HTTP executors and device store, stores the security id and key, and posts the sdk-init
 * request. Its response passes through StartupCallback and AssetCopyCallback and ends in
 * onInitSuccess or notifyInitFailed. Each posted task hands its result to the stored callback and
 * clears the callback. The token helpers reload the account on every call and decrypt with the
 * account salt.
 */
package com.elrifen.library.session;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elrifen.library.AlfredLibrary;
import com.elrifen.library.R;
import com.elrifen.library.account.AccountStorage;
import com.elrifen.library.api.InitResponseObserver;
import com.elrifen.library.api.NullSafeJsonObjectCallback;
import com.elrifen.library.api.NullSafeSigninCallback;
import com.elrifen.library.api.SdkInitCallback;
import com.elrifen.library.api.SdkInitializer;
import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.net.SignatureInterceptor;
import com.elrifen.library.net.TokenRefreshInterceptor;
import com.elrifen.library.cookie.AlfredCookieJar;
import com.elrifen.library.cookie2.PrefsCookieStore;
import com.elrifen.library.core.model.LocalInfo;
import com.elrifen.library.core.net.model.SigninBean;
import com.elrifen.library.core.net.okgo.cache.CacheMode;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.crypto.CryptoUtils;
import com.elrifen.library.db.DaoManager;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.device.DeviceStore;
import com.elrifen.library.http.Executors2;
import com.elrifen.library.log.Logger;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.util.CommonUtils;

import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class LibraryController extends TaskBase {

    /**
     * Created lazily by getInstance with double-checked locking. volatile lets a thread that skips
     * the lock see a fully built object.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile LibraryController instance;

    /**
     * Final tasks posted through TaskBase. Each clears callback after reporting, and that is what
     * lets initialize accept a new caller.
     */
    public final SuccessTask       successTask     = new SuccessTask();
    public final InitFailTask      initFailTask    = new InitFailTask();
    public StopTask                stopTask        = new StopTask();
    public FailTask                failTask        = new FailTask();
    /**
     * Non-null while an initialization or sign-out is pending. initialize rejects new callers
     * while it is set.
     */
    public AlfredLibrary.ICallback callback;
    public Context                 context;

    public LocalInfo               localInfo;
    /**
     * Interrupted if still alive and then dropped by StopTask and FailTask.
     */
    public InitThread              worker;
    public AccountStorage          accountManager  = AccountStorage.getInstance();
    public BluetoothAdapter        bluetoothAdapter;

    public static LibraryController getInstance() {
        if (instance == null) {
            synchronized (LibraryController.class) {
                if (instance == null) {
                    instance = new LibraryController();
                }
            }
        }
        return instance;
    }

    /**
     * Makes sure the singleton exists and starts the Logger read thread. onInitSuccess schedules
     * this with a delay of 5000 after a successful init.
     */
    public static void clearSession() {
        getInstance();
        Logger.startReadThread();
    }

    /**
     * A second call while a callback is pending fails at once with INTERNAL_ERROR and leaves the
     * pending one untouched. Passing a null callback stores no busy marker, so a later call is not
     * rejected.
     */
    public final void initialize(final AlfredLibrary.ICallback callback) {
        CompletableFuture<Void> job = null;

        if (this.callback != null) {
            if (callback != null) callback.onFailed(AlfredError.INTERNAL_ERROR, "Library is siging out now!");
            return;
        }

        this.callback = callback;

        // With no account record, success is posted directly. Otherwise signOut's callbacks post
        // it, whether the server call succeeds or fails.
        if (getAccountInfo() == null) {
            postInitTask();
            return;
        }

        // signOut runs on the CompletableFuture default executor. Only an exception thrown while
        // signOut builds or sends its request reaches reportError.
        job = CompletableFuture.runAsync(this::signOut);
        job.whenComplete(this::reportError);
    }

    /**
     * Posts at most one pending initFailTask carrying the exception's message. Repeated errors
     * before it runs produce a single failure report.
     */
    private void reportError(Void r, Throwable t) {
        if (t != null) {
            final AlfredError ec = AlfredError.INTERNAL_ERROR;
            final String      em = t.getMessage();
            if (!TaskBase.hasPostTask(initFailTask)) {
                TaskBase.postTask(initFailTask, ec, em);
            }
        }
    }

    /**
     * The error code and message travel in failTask's params field, which FailTask sets to null
     * after running, and the task is posted with a delay of 1000.
     */
    public final void notifyInitFailed(final AlfredError errorCode, final String errorMessage) {
        trace("## onInitFailed(%s, \"%s\") ##", errorCode, errorMessage);
        failTask.params = new Object[] { errorCode, errorMessage };
        TaskBase.postTask(1000, failTask);
    }

    /**
     * The steps run in order: device identity, Bluetooth, database, HTTP client, device store,
     * credentials, then the sdk-init request. Bluetooth and database problems are only logged and
     * do not stop init.
     */
    public final void performInit(String securityId, String securityKey) {
        trace("## onInitStart ##");

        if (localInfo == null) {
            localInfo = new LocalInfo();
        }

        // The device id is reused across runs. A new random UUID is generated and saved only when
        // the stored value is empty or "unknown".
        localInfo.deviceId = CommonUtils.loadDecryptedPreference("security-data-1");
        if (TextUtils.isEmpty(localInfo.deviceId) || localInfo.deviceId.equalsIgnoreCase("unknown")) {
            // Generate and persist a new device id when none is stored
            localInfo.deviceId = UUID.randomUUID().toString();
            CommonUtils.savePreference("security-data-1", localInfo.deviceId);
        }

        localInfo.deviceName = Build.MODEL;
        // The raw offset is in milliseconds and excludes daylight saving. Integer division by
        // 100000 truncates it: UTC+8 is 28,800,000 and becomes 288, and UTC+5:30 is 19,800,000 and
        // becomes 198.
        localInfo.timeZone   = TimeZone.getDefault().getRawOffset() / 100000;

        trace("## Device ID          : %s", localInfo.deviceId);
        trace("## Device Brand       : %s", Build.BRAND);
        trace("## Device Model       : %s", localInfo.deviceName);
        trace("## TimeZone offset    : %d", localInfo.timeZone);
        // Below API 24 the single Configuration.locale is read. From API 24 the first entry of the
        // locale list is used.
        if (Build.VERSION.SDK_INT < 24)
            localInfo.locale = context.getResources().getConfiguration().locale;
        else
            localInfo.locale = context.getResources().getConfiguration().getLocales().get(0);
        trace("## getDisplayName     : %s", localInfo.locale.getDisplayName());
        trace("## getLanguage        : %s", localInfo.locale.getLanguage());
        trace("## getCountry         : %s", localInfo.locale.getCountry());
        trace("## getDisplayLanguage : %s", localInfo.locale.getDisplayLanguage());
        trace("## getDisplayCountry  : %s", localInfo.locale.getDisplayCountry());

        // Reset first so the field ends null, not stale, when neither the manager's adapter nor
        // the default adapter is available.
        bluetoothAdapter = null;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            error("!!!!!!!!!!!!!! BluetoothManager get error !!!!!!!!!!!!!! ");
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        if (bluetoothAdapter == null) {
            error("!!!!!!!!!!!!!! mBluetoothAdapter get error !!!!!!!!!!!!!! ");
        }

        if (DaoManager.getInstance().getSession(context.getApplicationContext()).getTimeZoneInfoDBDao() == null) {
            error("!!!!!!!!!!!!!! Database init error !!!!!!!!!!!!!! ");
        }

        // OkHttp runs application interceptors in the order they are added, so
        // TokenRefreshInterceptor sees each request before SignatureInterceptor. The read, write
        // and connect timeouts are 10 seconds each.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new TokenRefreshInterceptor());
        builder.addInterceptor(new SignatureInterceptor());

        builder.readTimeout   (10000, TimeUnit.MILLISECONDS);
        builder.writeTimeout  (10000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(10000, TimeUnit.MILLISECONDS);
        builder.cookieJar(new AlfredCookieJar(new PrefsCookieStore(context)));

        Executors2 executors = Executors2.Holder.instance;
        // context must be the Application instance, or this cast throws. Inside InitThread that
        // exception becomes a failed init.
        executors.application = (Application) context;
        OkHttpClient okHttpClient = builder.build();
        Objects.requireNonNull(okHttpClient, "okHttpClient == null");
        executors.okHttpClient = okHttpClient;
        executors.cacheMode    = CacheMode.NO_CACHE;
        executors.cacheTime    = -1L;
        executors.retryCount   = 1;

        DeviceRepositoryProxy repositoryProxy = DeviceRepositoryProxy.getInstance();
        DeviceStore deviceStore;
        // The DeviceStore singleton is created under its class lock if absent, then installed as
        // the repository behind the proxy.
        synchronized (DeviceStore.class) {
            if (DeviceStore.instance == null) {
                synchronized (DeviceStore.class) {
                    if (DeviceStore.instance == null) {
                        DeviceStore.instance = new DeviceStore();
                    }
                }
            }
            deviceStore = DeviceStore.instance;
        }
        repositoryProxy.repository = deviceStore;

        // Stores the new security id and key and blanks the vendor and guest key. StartupCallback
        // fills the vendor and guest key again from the sdk-init response.
        accountManager.loadAccount();
        accountManager.accountInfo.setSecurityID (securityId);
        accountManager.accountInfo.setSecurityKey(securityKey);
        accountManager.accountInfo.setVender("");
        accountManager.accountInfo.setGuestKey("");
        accountManager.saveAccount();

        // The sdk-init response flows from InitResponseObserver through SdkInitCallback to this
        // StartupCallback.
        StartupCallback startupCallback = new StartupCallback(this);

        // The service clients are built on demand. sdkUrlProvider is read right after this check.
        if (Services.timeZoneApi == null) {
            SdkInitializer.initialize();
        }

        BaseApiClient   apiClient       = Services.sdkUrlProvider;
        SdkInitCallback sdkInitCallback = new SdkInitCallback(startupCallback);

        JSONObject object = new JSONObject();
        try {
            object.put("osName", "Android");
            object.put("version", CommonUtils.getResourceString(R.string.alfred_lib_version));
            // These fields read the singleton's localInfo, which is the one filled above when this
            // object is the singleton.
            object.put("agentName", getInstance().localInfo.deviceName);
            object.put("agentToken", getInstance().localInfo.deviceId);
            object.put("accessKeyID", securityId);
            object.put("secretAccessKey", securityKey);
            Context appContext = getInstance().context;
            object.put("packageId", appContext == null ? "" : appContext.getApplicationContext().getPackageName());
        } catch (JSONException err) {}
        // The request is tagged with the API client, and the body goes through the client's
        // wrapRequest.
        String url = apiClient.resolveUrl("/v1/sdk-init");
        ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(apiClient)).upJson(apiClient.wrapRequest(object))).execute(new InitResponseObserver(sdkInitCallback));
    }

    /**
     * Carries the credentials to performInit on its own thread. Any Exception it throws is
     * reported through notifyInitFailed instead of escaping the thread.
     */
    public final class InitThread extends Thread {

        public String securityId;
        public String securityKey;

        public InitThread(String id, String key) {
            super();

            securityId  = id;
            securityKey = key;
        }

        @Override
        public final void run() {
            try {
                LibraryController.this.performInit(securityId, securityKey);
            } catch (Exception err) {
                // Initialization errors on this thread are reported as a failed init
                LibraryController.this.notifyInitFailed(AlfredError.INTERNAL_ERROR, err.getMessage());
            }
        }
    }

    /**
     * Posted by onInitSuccess. It stops the worker, reports success and frees the busy marker.
     */
    final class StopTask implements Runnable {
        @Override
        public final void run() {
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }

            worker = null;

            if (callback != null) callback.onSuccess();

            callback = null;
        }
    }

    /**
     * args[0] must be an AlfredError and args[1] a String, as notifyInitFailed supplies them.
     */
    final class FailTask extends VarargsTask<Object> {
        @Override
        public final void execute(Object... args) {
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }

            worker = null;

            if (callback != null) {
                callback.onFailed((AlfredError) args[0], (String) args[1]);
            }

            callback = null;
            params   = null;
        }
    }

    /**
     * Posted by postInitTask after a skipped or finished sign-out. Unlike StopTask, it does not
     * touch the worker.
     */
    final class SuccessTask extends VarargsTask<Void> {
        @Override
        public final void execute(Void[] args) {
            if (callback != null) callback.onSuccess();

            callback = null;
        }
    }

    /**
     * Posted only by reportError, with the error code and the exception message as its two
     * arguments.
     */
    final class InitFailTask extends VarargsTask<Object> {
        @Override
        public final void execute(Object... args) {
            AlfredError  error   = (AlfredError) args[0];
            String       message = (String)      args[1];

            if (callback != null) callback.onFailed(error, message);

            callback = null;
        }
    }

    /**
     * localInfo must already be set by performInit; otherwise reading deviceName throws before any
     * request is sent. A failed sign-in clears the stored tokens, and a successful one saves them.
     */
    public final void fastSignIn(String allyName, String allyToken, AlfredLibrary.ICallback signinCallback) {
        BaseApiClient accountClient = Services.authEndpoints;
        ApiCallback callback = new ApiCallback() {
            @Override
            public final void onFail(Object response) {
                CloudError cloudError = (CloudError) response;
                clearAccountTokens(allyToken);

                if (signinCallback != null) {
                    signinCallback.onFailed(AlfredError.INTERNAL_ERROR, cloudError.getMsg());
                }
            }

            @Override
            public final void onSucc(Object response) {
                saveAccountTokens(allyToken, (SigninBean) response);

                if (signinCallback != null) {
                    signinCallback.onSuccess();
                }
            }
        };

        JSONObject object = new JSONObject();
        try {
            object.put("agentName", getInstance().localInfo.deviceName);
            object.put("agentToken", getInstance().localInfo.deviceId);
            object.put("allyName", allyName);
            object.put("allyToken", allyToken);
        } catch (JSONException err) {}
        String url = accountClient.resolveUrl("/v1/fast-signin");
        ((PostRequest) new PostRequest<>(url).upJson(accountClient.wrapRequest(object))).execute(new NullSafeSigninCallback(callback));
    }

    /**
     * Username and ally token are replaced only when the ally token differs from the stored one.
     * Tokens are encrypted with the account salt. Expiries become absolute epoch seconds: at
     * 1,700,000,000 s with accessExpiresIn 3600, the stored value is 1,700,003,600.
     */
    private void saveAccountTokens(String allyToken, SigninBean signInInfo) {
        AccountStorage accMgr = accountManager;
        accMgr.loadAccount();
        if (! TextUtils.equals(allyToken, accMgr.accountInfo.getAllyToken())) {
            accMgr.accountInfo.setAllyToken(allyToken);
            accMgr.accountInfo.setUsername (signInInfo.getUsername());
        }
        accMgr.accountInfo.setAccessToken      (CryptoUtils.encrypt(signInInfo.accessToken , accMgr.accountInfo.getSalt()));
        accMgr.accountInfo.setRefreshToken     (CryptoUtils.encrypt(signInInfo.refreshToken, accMgr.accountInfo.getSalt()));
        accMgr.accountInfo.setScope            (signInInfo.scope);
        accMgr.accountInfo.setTokenType        (signInInfo.tokenType);
        accMgr.accountInfo.setAccessExpiresIn  (System.currentTimeMillis() / 1000 + signInInfo.accessExpiresIn);
        accMgr.accountInfo.setRefreshExpiresIn (System.currentTimeMillis() / 1000 + signInInfo.refreshExpiresIn);
        accMgr.accountInfo.setSignToken        (CryptoUtils.encrypt(signInInfo.signToken, accMgr.accountInfo.getSalt()));
        accMgr.saveAccount();
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Reloads the account from storage on every call, so the returned object reflects the latest
     * saved state.
     */
    public final AccountInfo getAccountInfo() {
        accountManager.loadAccount();
        return accountManager.accountInfo;
    }

    /**
     * Only token fields are blanked. Salt, security id and key, guest key, vendor, ally token and
     * username are kept.
     */
    public final void clearAccountTokens(String allyToken) {
        accountManager.loadAccount();
        accountManager.accountInfo.setAccessToken     ("");
        accountManager.accountInfo.setRefreshToken    ("");
        accountManager.accountInfo.setScope           ("");
        accountManager.accountInfo.setTokenType       ("");
        accountManager.accountInfo.setAccessExpiresIn (0);
        accountManager.accountInfo.setRefreshExpiresIn(0);
        accountManager.accountInfo.setSignToken       ("");
        accountManager.saveAccount();
    }

    /**
     * Returns null when either the stored token or the salt is empty, without attempting
     * decryption.
     */
    public final String getAccessToken() {
        accountManager.loadAccount();
        String encryptedAccessToken = accountManager.accountInfo.getAccessToken();
        String salt                 = accountManager.accountInfo.getSalt();
        if (TextUtils.isEmpty(encryptedAccessToken) || TextUtils.isEmpty(salt)) {
            return null;
        } else {
            String accessToken = CryptoUtils.decrypt(encryptedAccessToken, salt);
            return accessToken;
        }
    }

    public final String getGuestKey() {
        accountManager.loadAccount();
        String encryptedGuestKey = accountManager.accountInfo.getGuestKey();
        String salt              = accountManager.accountInfo.getSalt();
        if (TextUtils.isEmpty(encryptedGuestKey) || TextUtils.isEmpty(salt)) {
            return null;
        } else {
            String guestKey = CryptoUtils.decrypt(encryptedGuestKey, salt);
            return guestKey;
        }
    }

    public final LocalInfo getLocalInfo() {
        return localInfo;
    }

    /**
     * Valid only when more than 30 minutes (1800 s) remain. With expiry 10,000 s and now 8,100 s,
     * 1,900 remain, so it returns true. At 8,300 s only 1,700 remain, so it returns false. The
     * token itself is logged masked.
     */
    public final boolean hasValidAccessToken() {
        accountManager.loadAccount();
        String  encryptedAccessToken = accountManager.accountInfo.getAccessToken();
        String  salt                 = accountManager.accountInfo.getSalt();
        boolean hasValidToken        = false;

        if (!TextUtils.isEmpty(encryptedAccessToken) && !TextUtils.isEmpty(salt)) {
            String accessToken = CryptoUtils.decrypt(encryptedAccessToken, salt);
            if (!TextUtils.isEmpty(accessToken)) {
                accountManager.debug("Access token: \"%s\"", "******");

                long expiresTime = accountManager.accountInfo.getAccessExpiresIn();
                long currentTime = System.currentTimeMillis();
                accountManager.debug("Expires time: %s", CommonUtils.formatDate(expiresTime * 1000));
                accountManager.debug("Current time: %s", CommonUtils.formatDate(currentTime));

                if (expiresTime - currentTime / 1000 > 30 * 60) hasValidToken = true;
            }
        }

        return hasValidToken;
    }

    /**
     * Same check as hasValidAccessToken, applied to the refresh token and its expiry.
     */
    public final boolean hasValidRefreshToken() {
        accountManager.loadAccount();
        String  encryptedRefreshToken = accountManager.accountInfo.getRefreshToken();
        String  salt                  = accountManager.accountInfo.getSalt();
        boolean hasValidToken         = false;

        if (!TextUtils.isEmpty(encryptedRefreshToken) && !TextUtils.isEmpty(salt)) {
            String refreshToken = CryptoUtils.decrypt(encryptedRefreshToken, salt);
            if (!TextUtils.isEmpty(refreshToken)) {
                accountManager.debug("Refresh token: \"%s\"", "******");

                long expiresTime = accountManager.accountInfo.getRefreshExpiresIn();
                long currentTime = System.currentTimeMillis();
                accountManager.debug("Expires time: %s", CommonUtils.formatDate(expiresTime * 1000));
                accountManager.debug("Current time: %s", CommonUtils.formatDate(currentTime));

                if (expiresTime - currentTime / 1000 > 30 * 60) hasValidToken = true;
            }
        }

        return hasValidToken;
    }

    /**
     * Skips posting when successTask is already queued. A repeated call before it runs therefore
     * reports success only once.
     */
    public final void postInitTask() {
        if (! TaskBase.hasPostTask(successTask)) {
            TaskBase.postTask(successTask);
        }
    }

    /**
     * The stop task is posted with a delay of 1000 and clearSession with a delay of 5000.
     */
    public final void onInitSuccess() {
        trace("## onInitSuccess ##");
        TaskBase.postTask(1000, stopTask);
        TaskBase.postTask(5000, LibraryController::clearSession);
    }

    /**
     * Either server outcome clears the tokens and posts success, so initialize completes even when
     * sign-out fails remotely. The agent fields come from the auth client's localInfo, not this
     * controller's.
     */
    public final void signOut() {
        BaseApiClient accountClient = Services.authEndpoints;
        ApiCallback callback = new ApiCallback() {
            @Override
            public final void onFail(Object response) {
                clearAccountTokens(null);
                postInitTask();
            }

            @Override
            public final void onSucc(Object response) {
                clearAccountTokens(null);
                postInitTask();
            }
        };

        JSONObject object = new JSONObject();
        try {
            object.put("agentName", accountClient.localInfo.deviceName);
            object.put("agentToken", accountClient.localInfo.deviceId);
            object.put("osName", "android");
            // Any exception while building the body is swallowed. The request is still sent with
            // the fields put before the failure.
            object.put("refreshToken", CryptoUtils.decrypt(getAccountInfo().getRefreshToken(), getAccountInfo().getSalt()));
        } catch (Exception err) {}
        String url = accountClient.resolveUrl("/v1/signout");
        ((PostRequest) new PostRequest<>(url).upJson(accountClient.wrapRequest(object))).execute(new NullSafeJsonObjectCallback(callback));
    }

}
