/*
 * Adds an Authorization header and an HMAC signature header to outgoing POST requests. Non-POST
 * calls and URLs matched by the time-zone or auth clients pass through untouched. For the rest it
 * picks a key, either the decrypted stored sign token or the security key for the SDK init call.
 * It then hashes the body and builds a canonical string from method, path and body hash. It relies
 * on Services fields being set before the first request.
 */
package com.elrifen.library.net;

import android.text.TextUtils;

import com.elrifen.library.account.AccountStorage;
import com.elrifen.library.crypto.CryptoUtils;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.strings.StringBuilders;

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

/**
 * Protected POST requests get an Authorization and an X-UAC-Signature header.
 * etc. Authorization: Bearer xxx
 * etc. X-UAC-Signature: UAC1-HMAC-SHA256;timestamp;signature
 */
public final class SignatureInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    final String signatureAlgo = "HMAC-SHA256";
    final String signatureVersion = "UAC1";
    final String httpMethod = "POST";

    Request request = chain.request();
    HttpUrl url = request.url();
    String urlString = url.url().toString();
    String method = request.method();

    // Only POST requests outside the excluded endpoints are signed
    if (Services.timeZoneApi.isKnownEndpoint(urlString)
        || Services.authEndpoints.isAuthEndpoint(urlString)
        || !method.equalsIgnoreCase("POST")) {
      return chain.proceed(request);
    }

    // Get the signToken from local storage
    String signToken = null;
    AccountStorage accountManager = LibraryController.getInstance().accountManager;
    accountManager.loadAccount();
    String token = accountManager.accountInfo.getSignToken();
    String salt = accountManager.accountInfo.getSalt();
    // Both the stored token and its salt must be non-empty; otherwise signToken stays null unless
    // the init check below supplies a key.
    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(salt)) {
      // To get the clear sign token
      signToken = CryptoUtils.decrypt(token, salt);
    }

    // The SDK init request is signed with the security key
    if (TextUtils.equals(Services.sdkUrlProvider.resolveUrl("/v1/sdk-init"), urlString)) {
      // For the init URL the security key replaces any sign token read above, even a valid one.
      AccountStorage accountManager2 = LibraryController.getInstance().accountManager;
      accountManager2.loadAccount();
      signToken = accountManager2.accountInfo.getSecurityKey();
    }

    if (signToken == null) {
      // The request cannot be signed without a key
      throw new IOException( "SignToken is invalid!");
    }
    String body2 = null;
    try {
      // The body is read from a copy built off the request; if there is no body or reading fails,
      // body2 stays null and that null is what gets hashed.
      RequestBody newBody = request.newBuilder().build().body();
      if (null != newBody) {
        Buffer sink = new Buffer();
        newBody.writeTo(sink);
        MediaType mediaType = newBody.contentType();
        Charset charset = StandardCharsets.UTF_8;
        if (null != mediaType) {
          // A charset declared in the content type wins; otherwise UTF-8 is used.
          charset = mediaType.charset(StandardCharsets.UTF_8);
        }
        body2 = sink.readString(charset == null ? StandardCharsets.UTF_8 : charset);
      }
    } catch (Exception ignored) {
    }
    // The encoded path excludes scheme, host and query, so only the path takes part in the
    // signature.
    String path = url.encodedPath();
    String payloadHash = CryptoUtils.sha256Hex(body2);
    String timestamp = String.valueOf(System.currentTimeMillis());
    // For a POST to /v1/foo this gives "POST\n/v1/foo\n" + bodyHash + "\n", ending with a newline.
    String canonicalString = (httpMethod + "\n").concat(path).concat("\n").concat(payloadHash)
        .concat("\n");
    // The string to sign puts the algorithm, the timestamp and the hash of the canonical string on
    // separate lines; the header below carries the same timestamp.
    String salt2 =
        signatureAlgo.concat("\n").concat(timestamp).concat("\n").concat(CryptoUtils.sha256Hex(
            (canonicalString)));
    String signature = CryptoUtils.hmacSha256(signToken, salt2);
    String bearer = StringBuilders.newBuilder("Bearer ")
        .append(LibraryController.getInstance().getAccessToken()).toString();
    // The header value has the form UAC1-HMAC-SHA256;<timestamp>;<signature>.
    String uacSign = signatureVersion.concat("-").concat(signatureAlgo).concat(";")
        .concat(timestamp).concat(";").concat(signature);

    // header() replaces any existing Authorization or X-UAC-Signature value rather than adding a
    // second one.
    request = chain.request().newBuilder().header("Authorization", bearer)
        .header("X-UAC-Signature", uacSign).build();
    return chain.proceed(request);
  }
}
