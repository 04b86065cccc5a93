/*
 * Refreshes an expired access token before a protected POST request is sent. SDK init, time-zone
 * and auth URLs, non-POST requests and any request made while the access token is still valid pass
 * straight through. Otherwise it posts the device identity and the decrypted refresh token to
 * /v1/refresh-token while holding the auth client's lock. It then stores the new encrypted tokens
 * and expiry times, rewrites the JSON body's meta with the current access token and sends the
 * request. A failed refresh throws IOException, except result code 1009, which sends the original
 * request unchanged.
 */
package com.elrifen.library.net;

import android.text.TextUtils;

import com.elrifen.library.account.AccountStorage;
import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.core.net.model.RefreshTokenBean;
import com.elrifen.library.core.net.model.SigninBean;
import com.elrifen.library.core.net.okgo.model.HttpParams;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.core.net.okgo.request.base.RequestBodyWrapper;
import com.elrifen.library.crypto.CryptoUtils;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.strings.StringBuilders;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * If the access token is no longer valid, this interceptor refreshes the tokens first, then
 * proceeds with the request rebuilt with the new access token.
 *
 */
public final class TokenRefreshInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    HttpUrl url = request.url();
    String urlString = url.url().toString();
    String method = request.method();

    // SdkInit request, excluded endpoints
    if (TextUtils.equals(Services.sdkUrlProvider.resolveUrl("/v1/sdk-init"), urlString)
        || Services.timeZoneApi.isKnownEndpoint(urlString)
        || Services.authEndpoints.isAuthEndpoint(urlString)
        // Not POST requests
        || !method.equalsIgnoreCase("POST")
        // Not Expired
        || LibraryController.getInstance().hasValidAccessToken()) {
      return chain.proceed(request);
    }

    // Block for refresh token
    BaseApiClient client = Services.authEndpoints;
    Response refreshTokenResponse;
    RefreshTokenBean refreshTokenBean;
    // The auth client's lock makes concurrent refreshes run one at a time; it covers building
    // and executing the refresh call and saving the refreshed tokens.
    synchronized (client) {
      try {
        JSONObject refreshJson = new JSONObject();
        // Device name and id come from the auth client's LocalInfo, which is captured when that
        // client is constructed.
        refreshJson.put("agentName", client.localInfo.deviceName);
        refreshJson.put("agentToken", client.localInfo.deviceId);
        refreshJson.put("osName", "android");
        // The expired access token is sent along with the refresh token.
        refreshJson.put("accessToken", LibraryController.getInstance().getAccessToken());
        AccountStorage accountManager = LibraryController.getInstance().accountManager;
        accountManager.loadAccount();
        String refreshToken = accountManager.accountInfo.getRefreshToken();
        String salt = accountManager.accountInfo.getSalt();
        // If the stored refresh token or its salt is empty, null is put here, and org.json removes
        // the key, so the field is left out of the request.
        refreshJson.put("refreshToken",
            !TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(salt)
                ? CryptoUtils.decrypt(refreshToken, salt) : null);
        String refreshUrl = client.resolveUrl("/v1/refresh-token");
        refreshTokenResponse =
            ((PostRequest) ((PostRequest) new PostRequest<>(refreshUrl).tag(client))
                .upJson(client.wrapRequest(refreshJson))).execute();
      } catch (Exception e) {
        // Any failure while building or executing the call collapses to null, which the check
        // below turns into an IOException.
        refreshTokenResponse = null;
      }
      if (refreshTokenResponse == null) {
        // The refresh call failed, the request cannot proceed
        throw new IOException( "Call refreshTokenSync failed!");
      }
      // The response body is consumed here and parsed with Gson regardless of HTTP status; the
      // bean's own success flag decides what happens next.
      String refreshTokenResponseString = refreshTokenResponse.body().string();
      refreshTokenBean = new Gson()
          .fromJson(refreshTokenResponseString, RefreshTokenBean.class);
      // Refresh token success
      if (refreshTokenBean.isSuccess()) {
        // Save the refreshed tokens
        SigninBean result = refreshTokenBean.result;
        AccountStorage accountManager = LibraryController.getInstance().accountManager;
        accountManager.loadAccount();
        AccountInfo accountInfo = accountManager.accountInfo;
        // New tokens are encrypted with the account's existing salt, matching how they are
        // decrypted when read back.
        accountInfo.setAccessToken(CryptoUtils.encrypt(result.accessToken, accountInfo.getSalt()));
        accountInfo.setRefreshToken(CryptoUtils.encrypt(result.refreshToken, accountInfo.getSalt()));
        accountInfo.setScope(result.scope);
        accountInfo.setTokenType(result.tokenType);
        // Expiry is stored as absolute epoch seconds: a current time of 1,000,000 s plus an
        // accessExpiresIn of 3600 gives 1,003,600.
        accountInfo.setAccessExpiresIn(System.currentTimeMillis() / 1000L + result.accessExpiresIn);
        accountInfo.setRefreshExpiresIn(System.currentTimeMillis() / 1000L + result.refreshExpiresIn);
        accountInfo.setSignToken(CryptoUtils.encrypt(result.signToken, accountInfo.getSalt()));
        // Persisting before the lock is released means the next thread to enter loads these tokens
        // rather than the old ones.
        accountManager.saveAccount();
      }
    }
    // refreshTokenBean is this thread's own result, so reading it outside the lock is not affected
    // by other refreshes.
    if (refreshTokenBean.isSuccess()) {
      // Proceed the request with latest accessToken
      String dataString = null;
      try {
        // The body is read as in the signing interceptor, from a copy and using the declared
        // charset or UTF-8; if reading fails, dataString stays null.
        RequestBody newBody = request.newBuilder().build().body();
        if (null != newBody) {
          Buffer sink = new Buffer();
          newBody.writeTo(sink);
          MediaType mediaType = newBody.contentType();
          Charset charset = StandardCharsets.UTF_8;
          if (null != mediaType) {
            charset = mediaType.charset(StandardCharsets.UTF_8);
          }
          dataString = sink.readString(charset == null ? StandardCharsets.UTF_8 : charset);
        }
      } catch (Exception ignored) {
      }
      // Rebuild request with latest accessToken
      JSONObject dataJson;
      try {
        // A body that is not a JSON object, or has no meta object, raises JSONException, which is
        // rethrown below as IOException.
        dataJson = new JSONObject(dataString);
        dataJson.toString();
        JSONObject meta = dataJson.getJSONObject("meta");
        // meta.accessToken is overwritten, or added, with the controller's current access token.
        meta.put("accessToken", LibraryController.getInstance().getAccessToken());
        // meta is the same object already held inside dataJson, so this put stores it again under
        // the same key.
        dataJson.put("meta", meta);
        dataJson.toString();
      } catch (JSONException e) {
        throw new IOException("Rebuild dataJson failed!");
      }
      RequestBodyWrapper requestBodyWrapper =
          (RequestBodyWrapper) request.body();
      requestBodyWrapper.requestBody =
          RequestBody.create(HttpParams.MEDIA_TYPE_JSON, dataJson.toString());
      // newBuilder copies the original headers; only the body and URL are set again.
      request =
          chain.request().newBuilder().post(requestBodyWrapper).url(urlString).build();
      return chain.proceed(request);
    }
    // Result code 1009 lets the original request proceed
    if (refreshTokenBean.getResultCode() != 1009) {
      // The message reads, for example, Refresh token failed! cause {1001, "expired"}, built from
      // the bean's code and message.
      throw new IOException(
          StringBuilders.newBuilder("Refresh token failed! cause {").append(refreshTokenBean.code)
              .append(", \"").append(refreshTokenBean.message).append("\"}").toString());
    }
    // The original request is sent with its old body and headers.
    return chain.proceed(request);
  }
}
