package com.elrifen.library.api;

import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for a device list response.
 */

public final class DeviceListToken extends TypeToken<ResponseBean<DeviceListBean>> {
}
