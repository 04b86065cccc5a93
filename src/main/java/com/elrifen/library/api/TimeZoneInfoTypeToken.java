/*
 * Gives Gson the full type ResponseBean<TimeZoneInfo>, used by fetchTimeZone.
 */
package com.elrifen.library.api;

import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.TimeZoneInfo;
import com.google.gson.reflect.TypeToken;

public final class TimeZoneInfoTypeToken extends TypeToken<ResponseBean<TimeZoneInfo>> {
}
