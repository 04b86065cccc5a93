/*
 * Second step of initialization, run on the sdk-init response. On success it stores the returned
 * vendor, encrypts the guest key with the account salt, and posts the app-startup request. The
 * result of that request flows through SdcCallback and ServerConfigCallback into
 * AssetCopyCallback. On failure the CloudError message is reported to the controller as an
 * INTERNAL_ERROR init failure.
 */
package com.elrifen.library.session;

import android.text.TextUtils;

import com.elrifen.library.account.AccountStorage;
import com.elrifen.library.api.ServerConfigCallback;
import com.elrifen.library.api.SdcCallback;
import com.elrifen.library.api.SdkInitializer;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.net.model.SdkInitResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.crypto.CryptoUtils;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;

public final class StartupCallback implements AlfredCallback {

    public final LibraryController controller;

    public StartupCallback(LibraryController controller) {
        this.controller = controller;
    }

    @Override
    public final void onFail(Object response) {
        CloudError error = (CloudError) response;
        controller.notifyInitFailed(AlfredError.INTERNAL_ERROR, error.getMsg());
    }

    @Override
    public final void onSucc(Object response) {
        SdkInitResponseBean bean = (SdkInitResponseBean) response;
        AccountStorage accMgr   = controller.accountManager;

        String vendor   = bean.getVendor();
        String guestKey = bean.getGuestKey();

        accMgr.loadAccount();
        accMgr.accountInfo.setVender(vendor);
        // A salt is generated only when none is stored. Tokens encrypted earlier therefore stay
        // decryptable, and the salt always exists before the guest key is encrypted.
        if (TextUtils.isEmpty(accMgr.accountInfo.getSalt())) {
            accMgr.accountInfo.setSalt(CryptoUtils.generateSalt());
        }
        accMgr.accountInfo.setGuestKey(CryptoUtils.encrypt(guestKey, accMgr.accountInfo.getSalt()));
        accMgr.saveAccount();

        AssetCopyCallback assetCallback = new AssetCopyCallback(controller);
        // Builds the service clients if needed, so timeZoneApi is non-null when read below.
        if (Services.timeZoneApi == null) {
            SdkInitializer.initialize();
        }
        BaseApiClient      startupClient   = Services.timeZoneApi;
        ServerConfigCallback startupCallback = new ServerConfigCallback(assetCallback);
        // The request is tagged with the startup client and sends its defaultBody as JSON.
        String url = startupClient.resolveUrl("/v1/app-startup");
        ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(startupClient)).upJson(startupClient.defaultBody())).execute(new SdcCallback(startupCallback));
    }
}
