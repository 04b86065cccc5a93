/*
 * Posts batches of device-detail requests to /v1/fetch-infos, either asynchronously through
 * FetchInfosCallback or blocking with the parsed ResponseBean returned. One lazily created
 * instance is shared, and its base URL sits in a static field. toStatusJson builds a nested status
 * tree from DeviceStatusRequest lists.
 */
package com.elrifen.library.api;

import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.core.net.model.DeviceDetailRequest;
import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.core.net.model.DeviceStatusRequest;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.google.gson.Gson;

import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoApi extends BaseApiClient {

  public static String baseUrl;
  public static volatile DeviceInfoApi instance;

  /**
   * Every call takes the class lock, so concurrent first calls still get the same object.
   */
  public static DeviceInfoApi getInstance() {
    synchronized (DeviceInfoApi.class) {
      if (instance == null) {
        synchronized (DeviceInfoApi.class) {
          if (instance == null) {
            instance = new DeviceInfoApi();
          }
        }
      }
      return instance;
    }
  }

  @Override
  public final String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Writes the static field, so every instance sees the new URL through getBaseUrl.
   */
  public final void setBaseUrl(String url) {
    baseUrl = url;
  }

  /**
   * Sends one device entry per request, in list order; an empty list sends an empty array. A
   * JSONException while building is ignored and the request still goes out, without the devices
   * key.
   */
  public final void requestDeviceInfos(List<DeviceDetailRequest> requests, final ApiCallback<DeviceInfosBean> callback) {
    JSONObject jsonObject = new JSONObject();
    try {
      JSONArray array = new JSONArray();

      for (DeviceDetailRequest request : requests) {
        JSONObject deviceItemJson = new JSONObject();
        deviceItemJson.put("deviceId", request.getDeviceID());
        deviceItemJson.put("deviceType", request.getType());
        deviceItemJson.put("deviceMode", request.getModel());
        deviceItemJson.put("scopes", new JSONArray(request.getScopes()));
        deviceItemJson.put("isShare", request.isShare());

        array.put(deviceItemJson);
      }
      jsonObject.put("devices", array);
    } catch (JSONException e) {
    }
    String url = resolveUrl("/v1/fetch-infos");
    PostRequest request = new PostRequest(url);
    request.tag(this);

    request.upJson(wrapRequest(jsonObject)).execute(new FetchInfosCallback(callback));
  }

  /**
   * Recursive. A null or empty list returns null, and org.json drops a key put with a null value,
   * so a device without sub-devices becomes {"deviceId":..,"deviceType":..} with no subDevices
   * key. An entry that throws while being built is left out.
   */
  public final JSONArray toStatusJson(List<DeviceStatusRequest> subRequests) {
    if (subRequests == null || subRequests.size() == 0) {
      return null;
    }
    JSONArray subArray = new JSONArray();
    for (DeviceStatusRequest sub : subRequests) {
      try {
        JSONObject subJson = new JSONObject();
        subJson.put("deviceId", sub.getDeviceID());
        subJson.put("deviceType", sub.getDeviceType().toValue());
        subJson.put("subDevices", toStatusJson(sub.getSubDevices()));
        subArray.put(subJson);
      } catch (Exception e) {
      }
    }
    return subArray;
  }

  /**
   * Blocks the calling thread until the response arrives. Any failure, including a null list, a
   * network error or an unparseable body, returns null.
   */
  public final ResponseBean<DeviceInfosBean> fetchDeviceInfosBlocking(List<DeviceDetailRequest> requests) {
    JSONObject jsonObject = new JSONObject();
    try {
      JSONArray array = new JSONArray();

      for (DeviceDetailRequest request : requests) {
        JSONObject deviceItemJson = new JSONObject();
        deviceItemJson.put("deviceId", request.getDeviceID());
        deviceItemJson.put("deviceType", request.getType());
        deviceItemJson.put("deviceMode", request.getModel());
        deviceItemJson.put("scopes", new JSONArray(request.getScopes()));
        deviceItemJson.put("isShare", request.isShare());

        array.put(deviceItemJson);
      }
      jsonObject.put("devices", array);

      String url = resolveUrl("/v1/fetch-infos");
      PostRequest request = new PostRequest(url);
      request.tag(this);

      Response response = request.upJson(wrapRequest(jsonObject)).execute();
      Gson gson = new Gson();
      ResponseBean<DeviceInfosBean> responseBean = gson.fromJson(response.body().string(), new DeviceInfosTypeToken().getType());
      return responseBean;
    } catch (Exception e) {
    }
    return null;
  }

}
