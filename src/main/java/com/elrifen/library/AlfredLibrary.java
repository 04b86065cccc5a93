/*
 * Public entry point for starting the alfred cloud library and managing the user's sign-in, with
 * all state kept in the LibraryController singleton. Initialisation either reads the sdk id and
 * key from the application's manifest meta-data or takes them directly. It checks them and then
 * starts an InitThread on the controller, and failures come back through ICallback. The sign-in
 * checks read the controller's account info and refresh token. signIn, the deprecated register and
 * signOut all forward to the controller, and showVersion reads the context that init stored there.
 */
package com.elrifen.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.session.LibraryController;

import java.util.Locale;

/**
 * alfred云服务控制类
 */
public final class AlfredLibrary {

    private AlfredLibrary() {
    }

    /**
     * 初始化alfred library, 读取<tt>AndroidManifest.xml</tt>中指定的sdk ID和key
     * <p/>
     *
     * @param context  Context对象. 该对象必须为 <tt>Application</tt>
     * @param callback 回调接口
     */
    public static void init(Context context, ICallback callback) {
        // Only an Application instance is accepted; any other Context fails through the callback
        // and nothing is started.
        if (!(context instanceof Application)) {
            if (callback != null) {
                callback.onFailed(AlfredError.LIBRARY_NOT_INIT, "Should initialized in Application!");
            }
            return;
        }

        // Lookup exceptions are swallowed so that they take the same failure path as a null result
        // below.
        ApplicationInfo ia = null;
        try {
            ia = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception ignored) { }

        if (ia == null) {
            if (callback != null) {
                callback.onFailed(AlfredError.LIBRARY_NOT_INIT, "Should initialized in Application!");
            }
            return;
        }

        // The meta-data keys are themselves string resources. With no meta-data both values stay
        // null, and the other init then reports the missing id.
        String sId = (ia.metaData != null)
                ? ia.metaData.getString(context.getResources().getString(R.string.sdk_security_id)) : null;
        String sKy = (ia.metaData != null)
                ? ia.metaData.getString(context.getResources().getString(R.string.sdk_security_key)) : null;
        init(context, sId, sKy, callback);
    }

    /**
     * 以指定的sdk ID和key初始化alfred library
     * <p/>
     *
     * @param context  Context对象
     * @param sdkId    sdk ID
     * @param sdkKey   sdk key
     * @param callback 回调接口
     */
    public static void init(Context context, String sdkId, String sdkKey, ICallback callback) {
        // The id is checked before the key, so only the first missing value is reported; the
        // message quotes the resource text used as the meta-data key name.
        if (TextUtils.isEmpty(sdkId)) {
            if (callback != null) {
                String var = context.getResources().getString(R.string.sdk_security_id);
                String msg = String.format(Locale.getDefault(), "Missing \"%s\"!", var);
                callback.onFailed(AlfredError.LIBRARY_NOT_INIT, msg);
            }
            return;
        }

        if (TextUtils.isEmpty(sdkKey)) {
            if (callback != null) {
                String var = context.getResources().getString(R.string.sdk_security_key);
                String msg = String.format(Locale.getDefault(), "Missing \"%s\"!", var);
                callback.onFailed(AlfredError.LIBRARY_NOT_INIT, msg);
            }
            return;
        }

        // A second init while the controller's worker thread is still alive is refused with
        // INTERNAL_ERROR; a finished or absent worker lets a new thread start.
        LibraryController manager = LibraryController.getInstance();
        if ((manager.worker != null) && (manager.worker.isAlive())) {
            if (callback != null) {
                callback.onFailed(AlfredError.INTERNAL_ERROR, "Library is initializing now!");
            }
            return;
        }

        // The application context is stored rather than the caller's, and each accepted call
        // replaces the controller's callback and worker.
        manager.context = context.getApplicationContext();
        manager.callback = callback;
        manager.worker = manager.new InitThread(sdkId, sdkKey);
        manager.worker.start();
    }

    /**
     * alfred host实例与远程alfred服务器是否已在线
     *
     * @return <tt>true</tt>表示已签入到远程alfred服务器, 否则返回<tt>false</tt>
     */
    public static boolean isSignIn() {
        // Signed in means the controller currently holds a valid refresh token.
        return LibraryController.getInstance().hasValidRefreshToken();
    }

    /**
     * alfred host实例与远程alfred服务器是否已在线
     * <p/>
     * 若alfred host实例已签入到远程alfred服务器,且签入用户的密文与指定的一致,则返回<tt>true</tt>,
     * 否则返回<tt>false</tt>
     *
     * @param account       云端用户帐号id
     * @param accountSecret 云端用户帐号密文
     * @return <tt>true</tt>表示alfred host实例已签入到远程alfred服务器,且签入用户的密文与指定的一致
     * 否则返回<tt>false</tt>
     */
    public static boolean isSignIn(String account, String accountSecret) {
        LibraryController manager = LibraryController.getInstance();
        AccountInfo ai = manager.getAccountInfo();
        // The secret is compared with the stored ally token through TextUtils.equals, so a null
        // secret matches a null token; with no account info the result is false.
        if ((ai != null) && TextUtils.equals(accountSecret, ai.getAllyToken())) {
            return manager.hasValidRefreshToken();
        }
        return false;
    }

    /**
     * 注册alfred 用户
     *
     * @param account  要注册的用户名
     * @param password 用户密码
     * @param callback 回调接口
     * @deprecated use {@link #signIn}
     */
    @Deprecated
    public static void register(String account, String password, ICallback callback) {
        // Forwards to the same fastSignIn call as signIn.
        LibraryController.getInstance().fastSignIn(account, password, callback);
    }

    public static String showVersion() {
        return LibraryController.getInstance().context.getResources().getString(R.string.alfred_lib_version);
    }

    public static void signIn(String account, String password, ICallback callback) {
        LibraryController.getInstance().fastSignIn(account, password, callback);
    }

    /**
     * 用户登出alfred帐号
     * <p/>
     *
     * @param callback 回调接口
     */
    public static void signOut(ICallback callback) {
        // Sign-out is done by re-initializing the controller with the given callback.
        LibraryController.getInstance().initialize(callback);
    }

    /**
     * Result callback for init and the account calls: onFailed carries an AlfredError and a
     * readable description.
     */
    public interface ICallback {
        void onSuccess();

        void onFailed(AlfredError alfredError, String desc);
    }
}
