package com.elrifen.library.client;

/**
 * A cloud API client with its base URL.
 */
public interface ApiClient {
    String getBaseUrl();
}
