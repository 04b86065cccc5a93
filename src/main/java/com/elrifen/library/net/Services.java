package com.elrifen.library.net;

import com.elrifen.library.api.AuthEndpoints;
import com.elrifen.library.api.DeviceApiSingleton;
import com.elrifen.library.api.DeviceInfoApi;
import com.elrifen.library.api.DeviceUnbindApi;
import com.elrifen.library.api.KdsLockApi;
import com.elrifen.library.api.KeepAliveApi;
import com.elrifen.library.api.SdkUrlProvider;
import com.elrifen.library.api.TimeZoneApi;

/**
 * Service locator, for universal service access
 *
 */
public final class Services {
  /**
   * Must be assigned before any request reaches the interceptors, which read authEndpoints,
   * sdkUrlProvider and timeZoneApi without null checks. Also used as the client whose lock orders
   * token refreshes.
   */
  public static AuthEndpoints authEndpoints;

  public static SdkUrlProvider sdkUrlProvider;

  public static KdsLockApi kdsLockApi;

  public static KeepAliveApi keepAliveApi;

  public static TimeZoneApi timeZoneApi;

  public static DeviceApiSingleton deviceApi;

  public static DeviceInfoApi deviceInfoApi;

  public static DeviceUnbindApi deviceUnbindApi;
}
