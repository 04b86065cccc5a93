/*
 * Checks the layers under every SDK call: salted token encryption through CryptoUtils, the meta
 * envelope, the bearer header and the HMAC signature that the cloud records for each request, the
 * replace-on-update rule of TimeZoneCache, and typed Capability values. Two helpers build the test
 * data: zones builds TimeZoneInfo JSON from name/value pairs, and assertSigned recomputes a
 * request's signature from its recorded body.
 */
package com.elrifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.elrifen.library.business.model.Capability;
import com.elrifen.library.core.net.model.TimeZoneInfo;
import com.elrifen.library.crypto.CryptoUtils;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.timezone.TimeZoneCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.RecordedRequest;
import standin.cloud.CloudStandIn;

/**
 * Rules the SDK base rests on: token storage crypto, the request envelope and its signature, the
 * time-zone store.
 */
public class SdkBaseTest extends CloudTestBase {

    @Test
    public void tokensRoundTripOnlyUnderTheirSalt() {
        String salt = CryptoUtils.generateSalt();
        String cipher = CryptoUtils.encrypt("access-token", salt);
        assertNotEquals("access-token", cipher);
        assertEquals("access-token", CryptoUtils.decrypt(cipher, salt));
        // A different fresh salt does not yield garbage; decryption returns null.
        assertNull(CryptoUtils.decrypt(cipher, CryptoUtils.generateSalt()));
        // Empty plaintext gives null instead of a ciphertext.
        assertNull(CryptoUtils.encrypt("", salt));
    }

    @Test
    public void requestsCarryEnvelopeBearerAndSignature() {
        initAndSignIn("alice", "ally-1");
        Outcome<AlfredDevices> query = new Outcome<>();
        AlfredNetManager.post().queryDevices(query);
        query.await();

        // lastBody is the recorded body of the latest request to that path; "meta" is the envelope
        // object inside it.
        JsonObject meta = JsonParser.parseString(cloud.lastBody("/v2/device-list")).getAsJsonObject().getAsJsonObject("meta");
        assertEquals("Android", meta.get("devtype").getAsString());
        assertEquals(CloudStandIn.SDK_ID, meta.get("accessKeyID").getAsString());
        assertEquals("standin", meta.get("appVendorCode").getAsString());
        assertEquals(LibraryController.getInstance().localInfo.deviceId, meta.get("x-agent-token").getAsString());

        RecordedRequest list = cloud.lastRequest("/v2/device-list");
        assertEquals("Bearer " + LibraryController.getInstance().getAccessToken(), list.getHeader("Authorization"));
        // Signed-in calls are keyed with the account's signToken from the cloud, not with the SDK
        // key.
        assertSigned(list, cloud.lastBody("/v2/device-list"), cloud.signToken("alice"));
        // sdk-init is signed with the SDK key.
        assertSigned(cloud.lastRequest("/v1/sdk-init"), cloud.lastBody("/v1/sdk-init"), CloudStandIn.SDK_KEY);
    }

    @Test
    public void renameDeviceSetsTheAlias() {
        cloud.bindBridge("alice", "B1");
        initAndSignIn("alice", "ally-1");
        Outcome<Void> rename = new Outcome<>();
        AlfredNetManager.post().renameDevice("B1", "Hall", rename);
        assertEquals("ok", rename.await().result);
        assertEquals("Hall", cloud.device("B1").alias);
    }

    @Test
    public void timeZoneStoreKeepsOnlyTheLatestVersion() {
        // Set by hand because this test never calls init.
        LibraryController.getInstance().context = RuntimeEnvironment.getApplication();
        TimeZoneCache cache = TimeZoneCache.getInstance();
        cache.updateLocalDb(zones("2", "Europe/London", 0, "Asia/Shanghai", 28800));
        assertEquals("2", cache.getTimeZoneInfo().getVersion());
        assertEquals(2, cache.getTimeZoneInfo().getTimeZoneDistricts().size());
        assertEquals(28800, cache.findTimeZoneBean("Asia/Shanghai").getTzValue());

        // Version 3 replaces the whole set rather than merging into it, so the Shanghai entry from
        // version 2 is gone.
        cache.updateLocalDb(zones("3", "Asia/Tokyo", 32400));
        assertEquals("3", cache.getTimeZoneInfo().getVersion());
        assertEquals(1, cache.getTimeZoneInfo().getTimeZoneDistricts().size());
        assertNull(cache.findTimeZoneBean("Asia/Shanghai"));
    }

    @Test
    public void capabilityValueComesInTheNamedType() {
        Capability<Integer> level = new Gson().fromJson("{\"enable\":1,\"value\":5}",
                new TypeToken<Capability<Integer>>() { }.getType());
        // getValue converts the parsed value to the requested class; here JSON 5 becomes Integer
        // 5.
        assertEquals(Integer.valueOf(5), level.getValue(Integer.class));
    }

    /**
     * Takes alternating name/value arguments. For example, zones("2", "Europe/London", 0,
     * "Asia/Shanghai", 28800) yields two beans and two districts, each district's english equal to
     * its name. An odd count of arguments throws at nameValue[i + 1].
     */
    private static TimeZoneInfo zones(String version, Object... nameValue) {
        StringBuilder beans = new StringBuilder(), districts = new StringBuilder();
        for (int i = 0; i < nameValue.length; i += 2) {
            // A comma goes only before the second and later elements, so the arrays are valid
            // JSON.
            String sep = i == 0 ? "" : ",";
            beans.append(sep).append("{\"name\":\"").append(nameValue[i]).append("\",\"value\":").append(nameValue[i + 1]).append("}");
            districts.append(sep).append("{\"name\":\"").append(nameValue[i]).append("\",\"english\":\"").append(nameValue[i]).append("\"}");
        }
        return new Gson().fromJson("{\"version\":\"" + version + "\",\"timeZoneBeans\":[" + beans
                + "],\"timeZoneDistricts\":[" + districts + "]}", TimeZoneInfo.class);
    }

    private static void assertSigned(RecordedRequest request, String body, String key) {
        // The header is three fields split on ';': the algorithm tag, a middle field that is used
        // as given, and the hex signature.
        String[] parts = request.getHeader("X-UAC-Signature").split(";");
        assertEquals("UAC1-HMAC-SHA256", parts[0]);
        // The canonical request is the method, the encoded path and the SHA-256 hex of the exact
        // body, each ending with a newline. Any change to the body bytes changes the hash.
        String canonical = "POST\n" + request.getRequestUrl().encodedPath() + "\n" + CryptoUtils.sha256Hex(body) + "\n";
        // The string to sign is the algorithm line, the middle header field and the hash of the
        // canonical request. Its HMAC under the given key must equal the third field.
        assertEquals(CryptoUtils.hmacSha256(key, "HMAC-SHA256\n" + parts[1] + "\n" + CryptoUtils.sha256Hex(canonical)), parts[2]);
    }
}
