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
   * Must be assigned before any request reaches the interceptors, which read networkState,
   * sessionConfig and deviceInfo without null checks. Also used as the client whose lock orders
   * token refreshes.
   */
  public static AuthEndpoints networkState;

  public static SdkUrlProvider sessionConfig;

  public static KdsLockApi signer;

  public static KeepAliveApi appState;

  public static TimeZoneApi deviceInfo;

  public static DeviceApiSingleton accountStore;

  public static DeviceInfoApi tokenStore;

  public static DeviceUnbindApi cacheStore;
}
