/*
 * Supplies the base URL for the SDK endpoint, read from the sdk_url string resource, through a
 * lazily created single instance.
 */
package com.elrifen.library.api;

import com.elrifen.library.R;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.util.CommonUtils;

public final class SdkUrlProvider extends BaseApiClient {
    public static SdkUrlProvider provider;
    public static String url;

    {
        // The instance initializer writes the static url, so it stays null until the first
        // getInstance creates the instance.
        url = CommonUtils.getResourceString(R.string.sdk_url);
    }

    @Override
    public final String getBaseUrl() {
        return url;
    }

    public static synchronized SdkUrlProvider getInstance() {
        if (provider == null) {
            provider = new SdkUrlProvider();
        }
        return provider;
    }
}
