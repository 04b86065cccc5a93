package com.elrifen.library.net;

import android.text.TextUtils;

import com.elrifen.library.R;
import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.client.ApiClient;
import com.elrifen.library.core.model.LocalInfo;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.util.CommonUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base network client.
 *
 */
public abstract class BaseApiClient implements ApiClient {
  /**
   * A local info.
   */
  public LocalInfo localInfo = LibraryController.getInstance().getLocalInfo();

  /**
   * Combine request API and base URL, to get the complete address of a specific API.
   *
   * @param api     The request API
   * @return A complete URL
   */
  public final String resolveUrl(String api) {
    // Plain concatenation with no separator added, so the API path carries its own leading slash,
    // as in "/v1/refresh-token".
    return getBaseUrl() + api;
  }

  /**
   * Package JsonObject to an API request.
   *
   * @param dataJson The request body's data
   * @return The complete request body
   */
  public final JSONObject wrapRequest(JSONObject dataJson) {
    // Every request has the shape {"meta": {...}, "data": dataJson}; TokenRefreshInterceptor later
    // edits the meta object of this body.
    JSONObject requestJson = new JSONObject();
    try {
      JSONObject metaJson = new JSONObject();
      metaJson.put("devtype", "Android");
      metaJson.put("version", CommonUtils.getResourceString(R.string.alfred_lib_version));
      // Formatted as language-country, e.g. "en-US"; a locale without a country gives "en-".
      metaJson.put("locale", String.format(Locale.getDefault(), "%s-%s",
          localInfo.locale.getLanguage(), localInfo.locale.getCountry()));
      metaJson.put("localtz", localInfo.timeZone);
      metaJson.put("accessKeyID",
          LibraryController.getInstance().getAccountInfo().getSecurityID());
      AccountInfo account = LibraryController.getInstance().getAccountInfo();
      String vendor =  account.getVender();
      // An empty vendor in the account falls back to the library's vendor string resource.
      if (TextUtils.isEmpty(vendor)) {
        vendor = CommonUtils.getResourceString(R.string.alfred_lib_vendor);
      }
      metaJson.put("appVendorCode", vendor);
      metaJson.put("x-agent-token", localInfo.deviceId);
      requestJson.put("meta", metaJson);
      requestJson.put("data", dataJson);
    } catch (JSONException ignored) { }
    return requestJson;
  }

  /**
   * Wrap an empty data object into a request.
   *
   * @return The complete request body
   */
  public final JSONObject defaultBody() {
    return wrapRequest(new JSONObject());
  }
}
