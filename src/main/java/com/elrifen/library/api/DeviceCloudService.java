/*
 * Serves device requests for callers that pass an INetCallback, turning repository, deleter and
 * cloud API results into one onSuccess or onError(code, message) call. Reads of the device list
 * and of single devices go through the repository behind DeviceRepositoryProxy: a refresh or
 * detail fetch runs first, then the current object is read back from the repository and delivered.
 * Rename, lock-record and firmware queries post to cloud clients from Services, and unbinding is
 * handed to DeviceDeleter. Errors found locally are reported with code -1 and an AlfredError
 * description, while cloud failures pass on the CloudError's own code and message.
 */
package com.elrifen.library.api;

import com.elrifen.library.INetCallback;
import com.elrifen.library.INetPost;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.UpdateQueryResultBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceDeleter;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevice;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockRecordBean;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.session.SessionState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceCloudService
        extends TaskBase implements INetPost {

  public static volatile DeviceCloudService instance;

  /**
   * Completes asynchronously: QueryDevicesCallback reads the list from the repository only after
   * the refresh succeeds, so the listener gets the refreshed list, not the one held before.
   */
  @Override
  public final void queryDevices(final INetCallback<AlfredDevices> listener) {
    // refresh devices
    DeviceRepositoryProxy.getInstance().repository.refreshDevices(
            new QueryDevicesCallback(listener));
  }

  /**
   * Checks that the listener's declared type argument matches the device type, makes sure the
   * repository holds fresh data for the device, then hands over to deliverDevice. A null listener
   * returns at once, before any repository or network work.
   */
  @Override
  public final <DEVICE extends AlfredDevice> void fetchDevice(
          final String deviceID, final DeviceType type, final INetCallback<DEVICE> listener) {
    // checks
    if (listener == null) {
      return;
    }
    // The type argument is read by reflection from the first interface the listener's class
    // declares, so the listener must be a class such as new INetCallback<AlfredLock>() {...}. A
    // lambda or raw implementation throws ClassCastException, and a class declaring no interface
    // throws an index error; both land in the catch below as REQUEST_ILLEGAL_PARAMETER.
    try {
      Type[] superclassTypes = listener.getClass().getGenericInterfaces();
      final ParameterizedType t = (ParameterizedType) superclassTypes[0];
      Type actualClass = t.getActualTypeArguments()[0];
      switch (type) {
        case DOOR_LOCK:
          // Example: a DOOR_LOCK request with an INetCallback<AlfredBridge> listener fails here,
          // before any repository lookup.
          if (actualClass != AlfredLock.class) {
            String errorMsg = String.format(Locale.getDefault(), "Unexpected DEVICE class!");
            throw new Exception(errorMsg);
          }
          break;
        case GATEWAY:
          if (actualClass != AlfredBridge.class) {
            String errorMsg = String.format(Locale.getDefault(), "Unexpected DEVICE class!");
            throw new Exception(errorMsg);
          }
          break;
        // Other types pass this check unchecked. deliverDevice then reports them through onError
        // as REQUEST_ILLEGAL_PARAMETER.
        default:
          break;
      }
    } catch (Exception e) {
      listener.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
      return;
    }
    // check device specified exists
    AbstractDevice device = DeviceRepositoryProxy.getInstance().repository.getDevice(type, deviceID);
    // A device the repository does not hold triggers a full list refresh instead of a detail
    // fetch; if it is still absent afterwards, deliverDevice reports ILLEGAL_DEVICE.
    if (device == null) {
      DeviceRepositoryProxy.getInstance().repository.refreshDevices(
              new ResultCallback<Void, CloudError>() {
                @Override
                public void onSucc(Void param) {
                  deliverDevice(deviceID, type, listener);
                }

                @Override
                public void onFail(CloudError error) {
                  listener.onError(error.getCode(), error.getMsg());
                }
              });
      return;
    }
    // get device latest details
    device.fetchDetails(new ResultCallback<Void, CloudError>() {
      @Override
      public void onSucc(Void param) {
        deliverDevice(deviceID, type, listener);
      }

      @Override
      public void onFail(CloudError error) {
        listener.onError(error.getCode(), error.getMsg());
      }
    });
  }

  /**
   * Reads the device back from the repository by type and ID and passes it on with an unchecked
   * cast to DEVICE, which is why fetchDevice checks the listener's type argument first. Called
   * directly, without fetchDevice's refresh, it delivers whatever the repository currently holds.
   */
  public final <DEVICE extends AlfredDevice> void deliverDevice(
          String deviceID, DeviceType type, INetCallback<DEVICE> listener) {
    AlfredDevice device;
    try {
      switch (type) {
        case DOOR_LOCK:
          device = DeviceRepositoryProxy.getInstance().repository.getLock(deviceID);
          if (device == null) {
            throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());
          }
          listener.onSuccess((DEVICE) device);
          break;
        case GATEWAY:
          device = DeviceRepositoryProxy.getInstance().repository.getBridge(deviceID);
          if (device == null) {
            throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());
          }
          listener.onSuccess((DEVICE) device);
          break;
        default:
          throw new Exception(AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
      }
    } catch (Exception e) {
      // The message here is the AlfredError description thrown above; an exception thrown from
      // listener.onSuccess itself also ends up here and becomes an onError call.
      listener.onError(-1, e.getMessage());
    }
  }

  /**
   * Sends {deviceId, aliasName} to /v1/rename on Services.authEndpoints; a failed request leaves
   * the local name untouched. The listener may be null, in which case the request still runs and
   * its outcome is dropped.
   */
  @Override
  public final void renameDevice(
          final String deviceID, final String deviceName, final INetCallback<Void> listener) {
    // The account server keeps the alias; the local device list follows once it agrees.
    BaseApiClient client = Services.authEndpoints;
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("deviceId", deviceID);
      jsonObject.put("aliasName", deviceName);
    } catch (JSONException e) {
    }
    // NullSafeJsonObjectCallback wraps the ApiCallback below; the returned JsonObject is not read,
    // only whether the call succeeded.
    new PostRequest<>(client.resolveUrl("/v1/rename")).tag(client).upJson(client.wrapRequest(jsonObject))
        .execute(new NullSafeJsonObjectCallback(new ApiCallback<JsonObject>() {
          @Override
          public void onSucc(JsonObject result) {
            SessionState.deviceList.rename(deviceID, deviceName);
            if (listener != null) {
              listener.onSuccess(null);
            }
          }

          @Override
          public void onFail(CloudError error) {
            if (listener != null) {
              listener.onError(error.getCode(), error.getMsg());
            }
          }
        }));
  }

  /**
   * UnbindDeviceCallback turns DeviceDeleter's outcome into onSuccess(null) or onError with the
   * CloudError's code and message.
   */
  @Override
  public final void unbindDevice(String deviceID, DeviceType deviceType, final INetCallback<Void> listener) {
    DeviceDeleter.getInstance().deleteDevice(deviceID, deviceType, new UnbindDeviceCallback(listener));
  }

  /**
   * fetchLogs receives limit before page, the reverse of this method's parameter order. The reply
   * is mapped onto AlfredLockRecordBean with Gson: a mapping exception is reported as
   * REQUEST_FAILED, a null mapping result as RESPONSE_ILLEGAL_FORMAT.
   */
  @Override
  public final void fetchLockRecords(
          String masterId, String lockId, int page, int limit,
          INetCallback<AlfredLockRecordBean> listener) {
    Services.kdsLockApi.fetchLogs(masterId, lockId, limit, page, new ApiCallback<JsonObject>() {
      @Override
      public void onSucc(JsonObject obj) {
        JsonObject json_obj = (JsonObject) obj;
        try {
          Gson gson = new Gson();
          AlfredLockRecordBean lock_record_bean = gson.fromJson(json_obj, AlfredLockRecordBean.class);
          if (lock_record_bean == null) {
            DeviceCloudService.this.error("# Cloud records json data is null!!!");
            listener.onError(-1, AlfredError.RESPONSE_ILLEGAL_FORMAT.toDescription());
          } else {
            if (listener != null) {
              listener.onSuccess(lock_record_bean);
            }
          }
        } catch (Exception e) {
          if (listener != null) {
            listener.onError(-1, AlfredError.REQUEST_FAILED.toDescription());
          }
        }
      }

      @Override
      public void onFail(CloudError error) {
        if (listener != null) {
          listener.onError(error.getCode(), error.getMsg());
        }
      }
    });
  }

  /**
   * Example: deviceId "A1", channelId "m" and firmwareVersion "1.4" produce the body
   * {"mode":"m","sn":"A1","versionCode":"V1.4"}, posted to /v1/fws/query on Services.deviceApi.
   */
  @Override
  public final void checkDeviceSoftwareUpdate(
          String deviceId, DeviceType deviceType, String channelId,
          String firmwareVersion, INetCallback<UpdateQueryResultBean> listener) {
    BaseApiClient client = Services.deviceApi;
    UpdateQueryCallback callback = new UpdateQueryCallback(listener);
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("mode", channelId);
      // A leading "v" becomes "V", so "v2.1" becomes "V2.1", and "2.1" becomes "V2.1". A null
      // firmwareVersion throws here.
      jsonObject.put("sn", deviceId);
      // the version is always sent with a leading "V"
      jsonObject.put("versionCode",
              firmwareVersion.startsWith("V") ? firmwareVersion : "V" + firmwareVersion.substring(firmwareVersion.startsWith("v") ? 1 : 0));
    } catch (JSONException e) {
    }
    // Posted against the account store client. The result goes through ForwardingUpdateQueryCallback
    // into UpdateQueryCallback.
    String url = client.resolveUrl("/v1/fws/query");
    PostRequest request = new PostRequest(url);
    request.tag(client);

    request.upJson(client.wrapRequest(jsonObject)).execute(new ForwardingUpdateQueryCallback(callback));
  }
}
