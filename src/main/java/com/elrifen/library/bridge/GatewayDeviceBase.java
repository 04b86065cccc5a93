/*
 * Common base for gateway AP direct-connection binders; it joins AbstractAPDeviceBinder with
 * IBridgeBinder and passes context and listener straight through.
 */
package com.elrifen.library.bridge;

import android.content.Context;

import com.elrifen.library.IBridgeBinder;
import com.elrifen.library.business.wifidev.AbstractAPDeviceBinder;
import com.elrifen.library.business.wifidev.IAPDeviceBinder;

/**
 * 网关AP直连基类
 *
 */
public abstract class GatewayDeviceBase extends AbstractAPDeviceBinder
        implements IBridgeBinder {

    public GatewayDeviceBase(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);
    }

}
