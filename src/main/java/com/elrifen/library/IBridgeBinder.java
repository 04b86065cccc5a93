package com.elrifen.library;

import com.elrifen.library.business.wifidev.IAPDeviceBinder;

/**
 * Binds a bridge over its access point.
 */
public interface IBridgeBinder extends IAPDeviceBinder {
}
