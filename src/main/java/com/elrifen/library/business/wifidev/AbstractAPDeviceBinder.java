/*
 * Implements the binder's public operations on top of the connection and retry state inherited
 * from ApConfigHandler. Disconnect, connection checks and Wi-Fi release delegate to inherited
 * helpers. An access-token request posts a JSON body to the auth endpoint, and the reply goes to
 * an AccessTokenCallback that is wrapped in a forwarding callback. A Wi-Fi config request stores
 * the hotspot and password, resets the step and retry counters, and posts the step task along with
 * a 90-second timeout task. A Wi-Fi list request sends a WIFI_LIST command over the socket
 * channel.
 */
package com.elrifen.library.business.wifidev;

import android.content.Context;
import android.os.SystemClock;

import com.elrifen.library.business.wifidev.model.APConfigGetWifiListBean;
import com.elrifen.library.api.ForwardingTripartiteBindCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.AlfredHotspot;
import com.elrifen.library.model.Channel;
import com.elrifen.library.model.RequestCommand;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.util.CommonUtils;
import com.elrifen.library.wifidev.task.AccessTokenCallback;
import com.google.gson.Gson;

public abstract class AbstractAPDeviceBinder extends ApConfigHandler implements IAPDeviceBinder {
    public AbstractAPDeviceBinder(Context mContext, IListener listener) {
        super(mContext, listener);
    }

    @Override
    public final void disconnect() {
        disconnectAll();
    }

    @Override
    public final boolean isConnected() {
        // Counts as connected when either of the two clients reports a connection.
        return socketClient.isConnected() || tcpClient.isConnected();
    }

    @Override
    public final void releaseWifiNetwork(String wifiSsid) {
        releaseWifi(wifiSsid);
    }

    @Override
    public final void requestAccessToken() {
        trace("### Fetching access token ...");
        // Cleared before the request, so LOGCache lines written while the request is in flight
        // show "null" instead of the previous token.
        accessToken = null;
        BaseApiClient apiClient = Services.authEndpoints;
        AccessTokenCallback callback = new AccessTokenCallback(this);
        String url = apiClient.resolveUrl("/v1/req-bind");
        ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(apiClient)).upJson(apiClient.defaultBody()))
                .execute(new ForwardingTripartiteBindCallback(callback));
    }

    @Override
    public final void requestWifiConfig(AlfredHotspot ap, String password) {
        this.hotspot = ap;
        this.password = password;
        // Both retry counters restart for each new config request, then the first attempt is
        // counted at once, leaving configRetryCount at 1.
        stepIndex = configStepIndex;
        retryCount = configRetryCount = 0;
        configStepStartTime = SystemClock.elapsedRealtime();
        configRetryCount++;
        // Start timed event
        TaskBase.postTask(configStepTask);
        // The step task is posted with no delay, and the timeout task fires 90000 ms (90 s) later.
        TaskBase.postTask(90000L, requestTimeoutTask);
    }

    @Override
    public final void requestWifiList() {
        RequestCommand cmd = RequestCommand.WIFI_LIST;
        APConfigGetWifiListBean commandBean = new APConfigGetWifiListBean();
        String jsonBean = new Gson().toJson(commandBean);
        // A new Gson serializes the bean on each call, and a fresh positive random int from
        // CommonUtils goes with the command over the socket channel.
        sendTask(CommonUtils.nextPositiveRandomInt(), Channel.socket, cmd.toCommand(), jsonBean, 8000L);
    }
}
