/*
 * Fetches time-zone data with a blocking POST through one shared instance whose base URL is held
 * in a static field.
 */
package com.elrifen.library.api;

import android.text.TextUtils;

import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.TimeZoneInfo;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.google.gson.Gson;

import okhttp3.Response;

import org.json.JSONObject;

public final class TimeZoneApi extends BaseApiClient {

  public static String baseUrl;
  public static TimeZoneApi instance;

  public static synchronized TimeZoneApi getInstance() {
    if (instance == null) {
      instance = new TimeZoneApi();
    }
    return instance;
  }

  @Override
  public final String getBaseUrl() {
    return baseUrl;
  }

  public final void setBaseUrl(String url) {
    baseUrl = url;
  }

  /**
   * True only when endpoint exactly equals the resolved URL of one of these three paths.
   */
  public final boolean isKnownEndpoint(String endpoint) {
    return TextUtils.equals(resolveUrl("/v1/app-startup"), endpoint) ||
            TextUtils.equals(resolveUrl("/v1/timezones"), endpoint) ||
            TextUtils.equals(resolveUrl("/v1/modeability"), endpoint);
  }

  /**
   * Sends {"version": shortName} and blocks until the reply arrives. The result is returned only
   * when the ResponseBean reports success; a failed response, a network error or an unparseable
   * body all give null.
   */
  public final TimeZoneInfo fetchTimeZone(String shortName) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("version", shortName);

      String url = resolveUrl("/v1/timezones");

      PostRequest request = new PostRequest(url);
      request.tag(this);
      Response response = request.upJson(wrapRequest(jsonObject)).execute();

      Gson gson = new Gson();
      String json = response.body().string();
      ResponseBean<TimeZoneInfo> responseBean = gson.fromJson(json, new TimeZoneInfoTypeToken().getType());
      if (responseBean.isSuccess()) {
        return responseBean.result;
      }
    } catch (Exception e) {
    }
    return null;
  }


}
