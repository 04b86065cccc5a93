/*
 * Gives Gson the full type ResponseBean<DeviceInfosBean>, which erasure hides from class literals.
 */
package com.elrifen.library.api;

import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.google.gson.reflect.TypeToken;

public final class DeviceInfosTypeToken extends TypeToken<ResponseBean<DeviceInfosBean>> {

}
