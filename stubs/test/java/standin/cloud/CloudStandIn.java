// Stand-in for the SDK's cloud (entry, SDC, account, lock, gateway, upgrade and log servers): a
// MockWebServer on 127.0.0.1:18080 (the sdk_url string) that keeps its state in memory and answers
// from it. Every base URL it hands out is BASE. Signatures are not checked; the access token is
// read from the "Authorization: Bearer" header.
//
// Use from tests and the host runner:
//   CloudStandIn cloud = CloudStandIn.start();      // starts once, then returns it; reset() clears; stop()
//   cloud.addAccount("user", "ally-token");        // fast sign-in also registers unknown accounts
//   cloud.bindLock("user", "L1", "AA:BB:..", pwd1Hex, pwd2Hex, systemIdHex);   // or registerLock(...) unbound
//   cloud.bindBridge("user", "B1");  cloud.pair("B1", "L1");  cloud.isPaired("B1", "L1");
//   cloud.device("L1").ext / .keys / .records;     cloud.devicesOf("user");  cloud.count("/v1/refresh-token")
//   cloud.completeBind(bindToken, "B1");           // what a bridge does with the token of /v1/req-bind
//   cloud.accessLifetime = 600;                    // next sign-ins get an expiring access token
//   cloud.revokeRefreshTokens("user");             // refreshes then fail
package standin.cloud;

import com.elrifen.library.lock.LockFrameUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class CloudStandIn extends Dispatcher {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/api";
    /** The SDK id and key it accepts: the manifest's meta-data values. */
    public static final String SDK_ID = "standin-sdk-id";
    public static final String SDK_KEY = "standin-sdk-key";
    public static final String GUEST_KEY = "standin-guest-key";
    public static final int LOCK = 2, GATEWAY = 8;
    /** Error codes it answers with. */
    public static final String BAD_SDK = "1000", BAD_TOKEN = "1001", BAD_ALLY = "1002", BAD_REFRESH = "1008",
            NOT_BOUND = "2003", BOUND_BY_OTHER = "2004", UNKNOWN_PATH = "4004";

    private static CloudStandIn running;

    public static final class Device {
        public final String id;
        public final int type;
        public String model, mac, owner, master, alias;
        public final String did;
        public final Set<String> slaves = new LinkedHashSet<>();
        public final JsonObject ext = new JsonObject();
        public final List<JsonObject> keys = new ArrayList<>();
        public final List<JsonObject> records = new ArrayList<>();
        public int online = 2;

        Device(String id, int type, String model) {
            this.id = id;
            this.type = type;
            this.model = model;
            this.alias = id;
            this.did = "did-" + id;
        }
    }

    private static final class Session {
        String account, access, refresh, sign;
        long accessExpires, refreshExpires;
    }

    private MockWebServer server;
    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final Map<String, Session> byAccess = new LinkedHashMap<>();
    private final Map<String, Session> byRefresh = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> bindTokens = new LinkedHashMap<>();
    private final Map<String, String> boundTokens = new LinkedHashMap<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, RecordedRequest> lastRequests = new LinkedHashMap<>();
    private final Map<String, String> lastBodies = new LinkedHashMap<>();
    /** Lifetime in seconds of the access tokens that fast sign-in issues. */
    public volatile long accessLifetime = 86400;
    /** Firmware offered by /v1/fws/query, by mode. */
    public final Map<String, JsonObject> firmware = new LinkedHashMap<>();

    /**
     * Starts the stand-in once per class loader and returns it. One started by another Robolectric
     * sandbox of this JVM is shut down first; a port held by another process is waited for (2 min).
     */
    public static synchronized CloudStandIn start() throws IOException {
        if (running == null) {
            Object other = System.getProperties().get(CloudStandIn.class.getName());
            if (other != null) {
                try {
                    other.getClass().getMethod("shutdown").invoke(other);
                } catch (ReflectiveOperationException ignored) {
                }
            }
            CloudStandIn cloud = new CloudStandIn();
            for (int attempt = 0; ; attempt++) {
                try {
                    cloud.server = new MockWebServer();
                    cloud.server.setDispatcher(cloud);
                    cloud.server.start(InetAddress.getByName("127.0.0.1"), PORT);
                    break;
                } catch (IOException e) {
                    if (attempt >= 120) throw e;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        throw e;
                    }
                }
            }
            System.getProperties().put(CloudStandIn.class.getName(), cloud.server);
            running = cloud;
        }
        return running;
    }

    public static synchronized void stop() throws IOException {
        if (running != null) {
            running.server.shutdown();
            System.getProperties().remove(CloudStandIn.class.getName());
            running = null;
        }
    }

    public synchronized void reset() {
        accounts.clear();
        byAccess.clear();
        byRefresh.clear();
        devices.clear();
        bindTokens.clear();
        boundTokens.clear();
        calls.clear();
        lastRequests.clear();
        lastBodies.clear();
        firmware.clear();
        accessLifetime = 86400;
    }

    public synchronized void addAccount(String account, String allyToken) {
        accounts.put(account, allyToken);
    }

    public synchronized Device bindLock(String account, String deviceId, String mac, String password1Hex,
                                        String password2Hex, String systemId) {
        return bind(account, registerLock(deviceId, mac, password1Hex, password2Hex, systemId).id, LOCK, "ML2");
    }

    /** A lock the cloud knows (its base info) but nobody has bound yet. */
    public synchronized Device registerLock(String deviceId, String mac, String password1Hex, String password2Hex,
                                            String systemId) {
        Device lock = devices.get(deviceId);
        if (lock == null) {
            lock = new Device(deviceId, LOCK, "ML2");
            devices.put(deviceId, lock);
        }
        lock.mac = mac;
        lock.ext.addProperty("password1", LockFrameUtils.encryptText(password1Hex));
        lock.ext.addProperty("password2", LockFrameUtils.encryptText(password2Hex));
        lock.ext.addProperty("systemId", systemId);
        return lock;
    }

    public synchronized Device bindBridge(String account, String deviceId) {
        return bind(account, deviceId, GATEWAY, "bridge");
    }

    public synchronized void pair(String bridgeId, String lockId) {
        unpair(lockId);
        devices.get(bridgeId).slaves.add(lockId);
        devices.get(lockId).master = bridgeId;
    }

    public synchronized boolean isPaired(String bridgeId, String lockId) {
        Device bridge = devices.get(bridgeId);
        return bridge != null && bridge.slaves.contains(lockId);
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized List<String> devicesOf(String account) {
        List<String> ids = new ArrayList<>();
        for (Device d : devices.values()) if (account.equals(d.owner)) ids.add(d.id);
        return ids;
    }

    /** The bridge that got the token of /v1/req-bind joins the token's account. */
    public synchronized void completeBind(String bindToken, String bridgeId) {
        String account = bindTokens.get(bindToken);
        if (account != null) {
            Device bridge = devices.get(bridgeId);
            if (bridge == null || bridge.owner == null || bridge.owner.equals(account)) {
                bindBridge(account, bridgeId);
            }
            boundTokens.put(bindToken, bridgeId);
        }
    }

    public synchronized void revokeRefreshTokens(String account) {
        byRefresh.values().removeIf(s -> account.equals(s.account));
    }

    /** How many sessions (refresh tokens) of the account are live. */
    public synchronized int sessionsOf(String account) {
        int n = 0;
        for (Session s : byRefresh.values()) if (account.equals(s.account)) n++;
        return n;
    }

    /** The sign token of the account's latest session. */
    public synchronized String signToken(String account) {
        String sign = null;
        for (Session s : byRefresh.values()) if (account.equals(s.account)) sign = s.sign;
        return sign;
    }

    /** The last request to a path, and its body. */
    public synchronized RecordedRequest lastRequest(String path) {
        return lastRequests.get(path);
    }

    public synchronized String lastBody(String path) {
        return lastBodies.get(path);
    }

    /** How many requests reached a path, e.g. "/v1/refresh-token". */
    public int count(String path) {
        return Collections.frequency(calls, path);
    }

    private Device bind(String account, String id, int type, String model) {
        Device d = devices.get(id);
        if (d == null) {
            d = new Device(id, type, model);
            devices.put(id, d);
        }
        d.owner = account;
        return d;
    }

    private void unpair(String lockId) {
        Device lock = devices.get(lockId);
        if (lock != null && lock.master != null && devices.containsKey(lock.master)) {
            devices.get(lock.master).slaves.remove(lockId);
        }
        if (lock != null) lock.master = null;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().startsWith("/api") ? request.getPath().substring(4) : request.getPath();
        calls.add(path);
        String text = request.getBody().readUtf8();
        lastRequests.put(path, request);
        lastBodies.put(path, text);
        JsonObject data;
        try {
            JsonObject body = JsonParser.parseString(text).getAsJsonObject();
            data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
        } catch (Exception e) {
            data = new JsonObject();
        }
        switch (path) {
            case "/v1/sdk-init": return sdkInit(data);
            case "/v1/app-startup": return appStartup();
            case "/v1/timezones": return timeZones();
            case "/v1/fast-signin": return fastSignIn(data);
            case "/v1/refresh-token": return refresh(data);
            case "/v1/signout": return signOut(data);
            case "/v1/keepalive": return ok(new JsonObject());
            default: break;
        }
        String header = request.getHeader("Authorization");
        Session session = header == null ? null : byAccess.get(header.replace("Bearer ", ""));
        if (session == null || session.accessExpires < System.currentTimeMillis()) {
            return error(BAD_TOKEN, "Access token is invalid");
        }
        return device(path, session.account, data);
    }

    private MockResponse sdkInit(JsonObject data) {
        if (!SDK_ID.equals(str(data, "accessKeyID")) || !SDK_KEY.equals(str(data, "secretAccessKey"))) {
            return error(BAD_SDK, "Unknown SDK id or key");
        }
        JsonObject r = new JsonObject();
        r.addProperty("vendor", "standin");
        r.addProperty("guestKey", GUEST_KEY);
        r.addProperty("sdcUrl", BASE);
        return ok(r);
    }

    private MockResponse appStartup() {
        JsonObject c = new JsonObject();
        for (String key : new String[]{"uacUrl", "lockUrl", "gatewayUrl", "emcUrl", "fwVersionCheckUrl", "logServerUrl"}) {
            c.addProperty(key, BASE);
        }
        c.addProperty("devSdcUrl", "hub:1");
        c.addProperty("wifiLockUrl", "fw:1");
        JsonObject r = new JsonObject();
        r.add("appConfig", c);
        return ok(r);
    }

    private MockResponse timeZones() {
        JsonArray beans = new JsonArray(), districts = new JsonArray();
        String[][] zones = {{"Europe/London", "UTC+00:00", "GMT+00:00", "0", "London"},
                {"Asia/Shanghai", "UTC+08:00", "GMT+08:00", "28800", "Beijing"}};
        for (String[] z : zones) {
            JsonObject b = new JsonObject();
            b.addProperty("name", z[0]);
            b.addProperty("UTC", z[1]);
            b.addProperty("GMT", z[2]);
            b.addProperty("value", Integer.parseInt(z[3]));
            b.addProperty("string", z[4]);
            beans.add(b);
            JsonObject d = new JsonObject();
            d.addProperty("name", z[0]);
            d.addProperty("UTC", z[1]);
            d.addProperty("english", z[4]);
            districts.add(d);
        }
        JsonObject r = new JsonObject();
        r.addProperty("version", "1");
        r.add("timeZoneBeans", beans);
        r.add("timeZoneDistricts", districts);
        return ok(r);
    }

    private MockResponse fastSignIn(JsonObject data) {
        String account = str(data, "allyName"), token = str(data, "allyToken");
        if (account == null || token == null || (accounts.containsKey(account) && !token.equals(accounts.get(account)))) {
            return error(BAD_ALLY, "Ally account or token is wrong");
        }
        accounts.put(account, token);
        return ok(issue(account, accessLifetime));
    }

    private MockResponse refresh(JsonObject data) {
        Session old = byRefresh.get(str(data, "refreshToken"));
        if (old == null || old.refreshExpires < System.currentTimeMillis()) {
            return error(BAD_REFRESH, "Refresh token is invalid");
        }
        byRefresh.remove(old.refresh);
        byAccess.remove(old.access);
        return ok(issue(old.account, 86400));
    }

    private MockResponse signOut(JsonObject data) {
        Session s = byRefresh.remove(str(data, "refreshToken"));
        if (s != null) byAccess.remove(s.access);
        return ok(new JsonObject());
    }

    private JsonObject issue(String account, long lifetime) {
        Session s = new Session();
        s.account = account;
        s.access = UUID.randomUUID().toString();
        s.refresh = UUID.randomUUID().toString();
        s.sign = UUID.randomUUID().toString();
        s.accessExpires = System.currentTimeMillis() + lifetime * 1000;
        s.refreshExpires = System.currentTimeMillis() + 30L * 86400 * 1000;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        JsonObject r = new JsonObject();
        r.addProperty("accessToken", s.access);
        r.addProperty("refreshToken", s.refresh);
        r.addProperty("signToken", s.sign);
        r.addProperty("scope", "user");
        r.addProperty("tokenType", "Bearer");
        r.addProperty("username", account);
        r.addProperty("accessExpiresIn", lifetime);
        r.addProperty("refreshExpiresIn", 30L * 86400);
        return r;
    }

    private MockResponse device(String path, String account, JsonObject data) {
        switch (path) {
            case "/v2/device-list": return ok(deviceList(account));
            case "/v1/fetch-infos": {
                JsonArray infos = new JsonArray();
                for (JsonElement e : arr(data, "devices")) {
                    Device d = devices.get(str(e.getAsJsonObject(), "deviceId"));
                    if (d != null && account.equals(d.owner)) infos.add(info(d));
                }
                JsonObject r = new JsonObject();
                r.add("infos", infos);
                return ok(r);
            }
            case "/v3/dev/detail": {
                JsonArray list = new JsonArray();
                for (JsonElement e : arr(data, "devs")) {
                    Device d = devices.get(str(e.getAsJsonObject(), "deviceid"));
                    if (d != null && account.equals(d.owner)) list.add(lockBean(d));
                }
                return ok(list);
            }
            case "/v3/dev/baseinfo": {
                JsonArray list = new JsonArray();
                for (Device d : devices.values()) {
                    if (d.type == LOCK && (contains(arr(data, "deviceids"), d.id) || contains(arr(data, "macs"), d.mac))) {
                        list.add(lockBean(d));
                    }
                }
                return ok(list);
            }
            case "/v1/bind-status": {
                Device d = devices.get(str(data, "deviceId"));
                JsonObject r = new JsonObject();
                r.addProperty("deviceId", str(data, "deviceId"));
                r.addProperty("mac", str(data, "mac"));
                r.addProperty("master", d == null ? null : d.owner);
                r.add("pairs", new JsonArray());
                r.addProperty("isPreemptBind", 1);
                r.addProperty("status", d == null || d.owner == null ? 0 : account.equals(d.owner) ? 1 : 2);
                return ok(r);
            }
            case "/v2/userdevs/bind": {
                Device d = devices.get(str(data, "deviceid"));
                if (d != null && d.owner != null && !account.equals(d.owner)) return error(BOUND_BY_OTHER, "Bound by another account");
                d = bind(account, str(data, "deviceid"), LOCK, d == null ? "ML2" : d.model);
                return ok(lockBean(d));
            }
            case "/v1/bind": {
                if (data.has("subDeviceId")) return pairCall(account, str(data, "deviceId"), str(data, "subDeviceId"));
                Device d = devices.get(str(data, "deviceId"));
                if (d != null && d.owner != null && !account.equals(d.owner)) return error(BOUND_BY_OTHER, "Bound by another account");
                d = bind(account, str(data, "deviceId"), data.has("deviceType") ? data.get("deviceType").getAsInt() : LOCK, d == null ? "ML2" : d.model);
                if (data.has("mac")) d.mac = str(data, "mac");
                return ok(new JsonObject());
            }
            case "/v1/unbind": {
                if (data.has("subDeviceId")) {
                    unpair(str(data, "subDeviceId"));
                    return ok(new JsonObject());
                }
                return unbind(account, str(data, "deviceId"));
            }
            case "/v1/remove": return unbind(account, str(data, "deviceId"));
            case "/v1/rename": {
                Device d = owned(account, str(data, "deviceId"));
                if (d == null) return error(NOT_BOUND, "Device is not bound");
                d.alias = str(data, "aliasName");
                return ok(new JsonObject());
            }
            case "/v2/userdevs/unbind":
            case "/v1/wipe-data":
            case "/v1/restart":
            case "/v1/reset":
            case "/v1/dev/keyschedule":
                return ok(new JsonObject());
            case "/v1/time-config": {
                Device d = owned(account, str(data, "deviceId"));
                if (d == null) return error(NOT_BOUND, "Device is not bound");
                d.ext.add("timeConfig", data);
                return ok(new JsonObject());
            }
            case "/v3/dev/postinfo": {
                Device d = owned(account, str(data, "deviceid"));
                if (d == null) return error(NOT_BOUND, "Device is not bound");
                for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                    if (!e.getKey().equals("did") && !e.getKey().equals("deviceid")) d.ext.add(e.getKey(), e.getValue());
                }
                return ok(new JsonObject());
            }
            case "/v1/dev/postkeys": {
                Device d = owned(account, str(data, "deviceid"));
                if (d == null) return error(NOT_BOUND, "Device is not bound");
                for (JsonElement e : arr(data, "del")) d.keys.removeIf(k -> sameKey(k, e.getAsJsonObject()));
                for (JsonElement e : arr(data, "add")) {
                    d.keys.removeIf(k -> sameKey(k, e.getAsJsonObject()));
                    d.keys.add(e.getAsJsonObject());
                }
                return ok(new JsonObject());
            }
            case "/v1/dev/postlog": {
                Device d = owned(account, str(data, "deviceid"));
                if (d == null) return error(NOT_BOUND, "Device is not bound");
                for (JsonElement e : arr(data, "logs")) d.records.add(e.getAsJsonObject());
                return ok(new JsonObject());
            }
            case "/v1/dev/showlog": {
                Device d = owned(account, str(data, "deviceid"));
                if (d == null) return error(NOT_BOUND, "Device is not bound");
                int limit = data.has("limit") ? data.get("limit").getAsInt() : 20, page = data.has("page") ? data.get("page").getAsInt() : 1;
                JsonArray logs = new JsonArray();
                long last = 0;
                for (int i = Math.max(0, (page - 1) * limit); i < Math.min(d.records.size(), page * limit); i++) logs.add(d.records.get(i));
                for (JsonObject r : d.records) if (r.has("time")) last = Math.max(last, r.get("time").getAsLong());
                JsonObject r = new JsonObject();
                r.addProperty("lasttime", last);
                r.add("logs", logs);
                return ok(r);
            }
            case "/v1/req-bind": {
                String token = UUID.randomUUID().toString();
                bindTokens.put(token, account);
                JsonObject r = new JsonObject();
                r.addProperty("token", token);
                return ok(r);
            }
            case "/v1/check-bind": {
                String token = str(data, "bindToken"), bridge = boundTokens.get(token);
                JsonObject r = new JsonObject();
                Device d = bridge == null ? null : devices.get(bridge);
                r.addProperty("code", d == null ? 1 : account.equals(d.owner) ? 0 : 7);
                r.addProperty("deviceId", bridge);
                return ok(r);
            }
            case "/v1/query-bind-req":
                return owned(account, str(data, "deviceId")) == null ? error(NOT_BOUND, "Device is not bound") : ok(new JsonObject());
            case "/v1/query-bind-res": {
                JsonObject r = new JsonObject();
                r.addProperty("status", owned(account, str(data, "deviceId")) != null && owned(account, str(data, "subDeviceId")) != null ? 1 : 2);
                return ok(r);
            }
            case "/v1/sub-bind": return pairCall(account, str(data, "masterId"), str(data, "slaveId"));
            case "/v1/sub-unbind": {
                if (owned(account, str(data, "masterId")) == null) return error(NOT_BOUND, "Device is not bound");
                unpair(str(data, "slaveId"));
                return ok(new JsonObject());
            }
            case "/v1/fws/query": {
                JsonObject fw = firmware.get(str(data, "mode"));
                return fw == null ? error(UNKNOWN_PATH, "No firmware") : ok(fw);
            }
            default:
                return error(UNKNOWN_PATH, "Unknown path " + path);
        }
    }

    private MockResponse pairCall(String account, String bridgeId, String lockId) {
        if (owned(account, bridgeId) == null || owned(account, lockId) == null) return error(NOT_BOUND, "Device is not bound");
        pair(bridgeId, lockId);
        return ok(new JsonObject());
    }

    private MockResponse unbind(String account, String deviceId) {
        Device d = owned(account, deviceId);
        if (d == null) return error(NOT_BOUND, "Device is not bound");
        unpair(deviceId);
        for (String slave : new ArrayList<>(d.slaves)) unpair(slave);
        d.owner = null;
        d.keys.clear();
        d.records.clear();
        return ok(new JsonObject());
    }

    private JsonObject deviceList(String account) {
        JsonArray con = new JsonArray(), gen = new JsonArray();
        for (Device d : devices.values()) {
            if (!account.equals(d.owner)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("deviceId", d.id);
            c.addProperty("aliasName", d.alias);
            c.addProperty("conStatus", 1);
            c.addProperty("conType", 0);
            c.addProperty("deviceType", d.type);
            c.addProperty("mac", d.mac);
            c.addProperty("conTs", System.currentTimeMillis() / 1000);
            con.add(c);
            JsonObject g = new JsonObject();
            g.addProperty("deviceId", d.id);
            g.addProperty("deviceType", d.type);
            g.addProperty("deviceMode", d.model);
            g.addProperty("vendorCode", "standin");
            g.addProperty("master", d.master);
            g.add("slaves", new Gson().toJsonTree(d.slaves));
            gen.add(g);
        }
        JsonObject r = new JsonObject();
        r.add("conDevices", con);
        r.add("devGenerals", gen);
        return r;
    }

    private JsonObject base(Device d) {
        JsonObject b = new JsonObject();
        b.addProperty("deviceId", d.id);
        b.addProperty("aliasName", d.alias);
        b.addProperty("deviceType", d.type);
        b.addProperty("deviceMode", d.model);
        b.addProperty("vendorCode", "standin");
        b.addProperty("onlineStatus", d.online);
        b.addProperty("fwVersion", "1.0.0");
        b.addProperty("hardVersion", "1.0");
        return b;
    }

    private JsonObject info(Device d) {
        JsonObject info = new JsonObject();
        info.add("base", base(d));
        JsonObject net = new JsonObject();
        net.addProperty("wifiSignal", -50);
        net.addProperty("ssid", "standin");
        info.add("networkConfig", net);
        if (d.ext.has("timeConfig")) info.add("timeConfig", d.ext.get("timeConfig"));
        JsonObject i = new JsonObject();
        i.addProperty("deviceId", d.id);
        i.addProperty("deviceType", d.type);
        i.add("info", info);
        return i;
    }

    private JsonObject lockBean(Device d) {
        JsonObject b = base(d);
        b.addProperty("did", d.did);
        b.addProperty("mac", d.mac);
        JsonObject ext = d.ext.deepCopy();
        ext.add("keys", new Gson().toJsonTree(d.keys));
        b.add("ext", ext);
        JsonObject cap = new JsonObject();
        cap.addProperty("mode", d.model);
        b.add("capability", cap);
        return b;
    }

    private Device owned(String account, String deviceId) {
        Device d = deviceId == null ? null : devices.get(deviceId);
        return d != null && account.equals(d.owner) ? d : null;
    }

    private static boolean sameKey(JsonObject a, JsonObject b) {
        return String.valueOf(a.get("type")).equals(String.valueOf(b.get("type")))
                && String.valueOf(a.get("index")).equals(String.valueOf(b.get("index")));
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) if (!e.isJsonNull() && e.getAsString().equals(value)) return true;
        return false;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static MockResponse ok(JsonElement result) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "ok");
        r.addProperty("code", "0");
        r.addProperty("message", "");
        r.add("result", result);
        return json(r);
    }

    private static MockResponse error(String code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "error");
        r.addProperty("code", code);
        r.addProperty("message", message);
        return json(r);
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
