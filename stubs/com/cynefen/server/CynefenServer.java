/*
 * Stand-in for the Cynefen auth and On-Air API servers, which cannot be had here. It serves, on
 * 127.0.0.1 and a port it picks, every endpoint the SDK's On-Air client calls: oauth/token at
 * url(), the API under apiUrl(). Its state is what it is given (the client, invitations for passes
 * with their sites and access points, administrators, reader commands) and what it issues: tokens
 * (the refresh token a signed JWT with the user_id claim; access tokens that expire), unlocks,
 * control-lock commands and configurations. Errors are answered as {"message": ...}.
 */
package com.cynefen.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CynefenServer {
    private static final Pattern SITE = Pattern.compile("/api/sites/(\\d+)");
    private static final Pattern SITE_ACCESS_POINTS = Pattern.compile("/api/sites/(\\d+)/access-points");
    private static final Pattern ACCESS_POINT = Pattern.compile("/api/access-points/([^/]+)");
    private static final Pattern UNLOCK = Pattern.compile("/api/access-points/([^/]+)/unlock");
    private static final Pattern ENGAGE = Pattern.compile("/api/access-points/([^/]+)/engage/([^/]+)");
    private static final Pattern CONTROL_LOCK = Pattern.compile("/api/control-lock/([^/]+)/(controlLockUnlock|controlLockUnlockStatus|config|config/save)");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final String clientCredentials;
    private final HttpServer server;

    private final Map<String, Pass> passes = new HashMap<>();
    private final Map<Integer, JsonObject> sites = new LinkedHashMap<>();
    private final Map<Integer, Set<String>> trustedNetworks = new HashMap<>();
    private final Map<String, JsonObject> accessPoints = new LinkedHashMap<>();
    private final Map<String, Integer> accessPointSites = new HashMap<>();
    private final Map<String, JsonObject> administrators = new HashMap<>();
    private final List<JsonObject> readerCommands = new ArrayList<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, String> pendingUnlockCommands = new HashMap<>();
    private final Map<String, String> tempKeys = new HashMap<>();
    private final Map<String, String> issuedConfigs = new HashMap<>();
    private final Set<String> configuredControlLocks = new HashSet<>();
    private final List<String> unlocks = new ArrayList<>();
    private long accessTokenLifetimeMillis = 3_600_000;
    private int pageSize = 20;
    private int nextId = 1;

    private static class Pass {
        String passId;
        String passCode;
        String userId;
        String bleCredential;
        int[] siteIds;
    }

    private static class Grant {
        String userId;
        String passId;
        long expiresAt;
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the server for the given API client (the SDK's clientId and clientSecret). */
    public CynefenServer(String clientId, String clientSecret) throws IOException {
        random.nextBytes(signingKey);
        clientCredentials = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The auth server's base URL (CynefenConfiguration.authUrl). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The API's base URL (CynefenConfiguration.apiUrl). */
    public String apiUrl() {
        return url() + "api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a site; with trusted Wi-Fi BSSIDs, an unlock there needs the device connected to one. */
    public synchronized int addSite(String siteName, String... trustedBssids) {
        int id = nextId++;
        JsonObject site = new JsonObject();
        site.addProperty("id", id);
        site.addProperty("siteName", siteName);
        site.addProperty("hasTrustedNetwork", trustedBssids.length > 0);
        sites.put(id, site);
        trustedNetworks.put(id, Set.of(trustedBssids));
        return id;
    }

    /**
     * Adds an access point to a site: a network door, a BLE reader (readerUid) or a control lock
     * (serial number and device type). Returns its id.
     */
    public synchronized String addAccessPoint(int siteId, String name, boolean twoFactorEnabled, String readerUid,
                                              String controlLockSerialNumber, String controlLockDeviceType) {
        String id = String.valueOf(nextId++);
        JsonObject accessPoint = new JsonObject();
        accessPoint.addProperty("id", id);
        accessPoint.addProperty("name", name);
        accessPoint.addProperty("twoFactorEnabled", twoFactorEnabled);
        if (readerUid != null) {
            JsonObject reader = new JsonObject();
            reader.addProperty("readerUid", readerUid);
            accessPoint.add("bluetoothReader", reader);
        }
        accessPoint.addProperty("controlLockSerialNumber", controlLockSerialNumber);
        accessPoint.addProperty("controlLockDeviceType", controlLockDeviceType);
        accessPoints.put(id, accessPoint);
        accessPointSites.put(id, siteId);
        return id;
    }

    /** Invites a pass holder: the pass id (an e-mail address) and code redeem a pass to the sites. */
    public synchronized void addPass(String passId, String passCode, int... siteIds) {
        Pass pass = new Pass();
        pass.passId = passId;
        pass.passCode = passCode;
        pass.userId = String.valueOf(nextId++);
        pass.bleCredential = randomHex(16);
        pass.siteIds = siteIds;
        passes.put(passId, pass);
    }

    /** The BLE credential the pass carries, as the server provisions its readers with it. */
    public synchronized String bleCredential(String passId) {
        return passes.get(passId).bleCredential;
    }

    /** Revokes a pass; its tokens still authenticate, but the pass is no longer known. */
    public synchronized void removePass(String passId) {
        passes.remove(passId);
    }

    public synchronized void addAdministrator(String email, String firstName) {
        JsonObject administrator = new JsonObject();
        administrator.addProperty("firstName", firstName);
        administrator.addProperty("email", email);
        administrators.put(email, administrator);
    }

    /** Adds a reader command for the given access points; engaging it by its id marks it engaged. */
    public synchronized String addReaderCommand(String name, String... accessPointIds) {
        String id = String.valueOf(nextId++);
        JsonObject command = new JsonObject();
        command.addProperty("id", id);
        command.addProperty("name", name);
        command.addProperty("inputDeviceState", 0);
        JsonArray commandAccessPoints = new JsonArray();
        for (String accessPointId : accessPointIds) {
            JsonObject accessPoint = new JsonObject();
            accessPoint.addProperty("deviceObjectId", Long.parseLong(accessPointId));
            commandAccessPoints.add(accessPoint);
        }
        command.add("readerCommandAccessPoints", commandAccessPoints);
        readerCommands.add(command);
        return id;
    }

    public synchronized void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** Lets every access token issued so far expire now. */
    public synchronized void expireAccessTokens() {
        for (Grant grant : accessTokens.values()) {
            grant.expiresAt = 0;
        }
    }

    /** The unlocks done so far, each as "accessPointId by passId". */
    public synchronized List<String> unlocks() {
        return new ArrayList<>(unlocks);
    }

    /** The control locks whose configuration was saved. */
    public synchronized Set<String> configuredControlLocks() {
        return new HashSet<>(configuredControlLocks);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement answer = null;
        try {
            answer = route(exchange);
        } catch (HttpError e) {
            code = e.code;
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            answer = error;
        } catch (RuntimeException e) {
            code = 400;
            JsonObject error = new JsonObject();
            error.addProperty("message", "Bad request: " + e);
            answer = error;
        }
        byte[] bytes = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws HttpError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.equals("/oauth/token")) {
            return token(exchange, query);
        }
        Grant grant = grant(exchange);
        Matcher m;
        if (method.equals("GET") && path.equals("/api/reader-commands")) {
            return readerCommands(query.getOrDefault("deviceObjectIds", List.of()));
        }
        if (method.equals("GET") && path.equals("/api/administrators/whoami")) {
            JsonObject administrator = administrators.get(grant.passId);
            if (administrator == null) throw new HttpError(403, "Not an administrator");
            return administrator;
        }
        Pass pass = passes.get(grant.passId);
        if (pass == null) throw new HttpError(404, "Invalid pass");
        if (method.equals("GET") && path.equals("/api/pass")) {
            String passId = first(query, "passId");
            if (passId != null && (!passId.equals(pass.passId) || !pass.passCode.equals(first(query, "passCode")))) {
                throw new HttpError(403, "The pass does not belong to this token");
            }
            return passJson(pass);
        }
        if (method.equals("GET") && path.equals("/api/sites")) {
            List<JsonElement> found = new ArrayList<>();
            for (int siteId : pass.siteIds) {
                JsonObject site = siteJson(siteId);
                if (matches(site.get("siteName").getAsString(), first(query, "filter"))) found.add(site);
            }
            return page(found, query);
        }
        if (method.equals("GET") && (m = SITE.matcher(path)).matches()) {
            return siteJson(siteOf(pass, Integer.parseInt(m.group(1))));
        }
        if (method.equals("GET") && (m = SITE_ACCESS_POINTS.matcher(path)).matches()) {
            int siteId = siteOf(pass, Integer.parseInt(m.group(1)));
            List<JsonElement> found = new ArrayList<>();
            for (JsonElement accessPoint : siteJson(siteId).getAsJsonArray("accessPoints")) {
                if (matches(accessPoint.getAsJsonObject().get("name").getAsString(), first(query, "filter"))) found.add(accessPoint);
            }
            return page(found, query);
        }
        if (method.equals("GET") && (m = ACCESS_POINT.matcher(path)).matches()) {
            return accessPointOf(pass, m.group(1));
        }
        if (method.equals("POST") && (m = UNLOCK.matcher(path)).matches()) {
            String accessPointId = m.group(1);
            accessPointOf(pass, accessPointId);
            JsonObject body = body(exchange);
            checkPassId(pass, body);
            Set<String> trusted = trustedNetworks.get(accessPointSites.get(accessPointId));
            if (!trusted.isEmpty() && !connectedToOneOf(body, trusted)) {
                throw new HttpError(403, "The device is not on a trusted network of the site");
            }
            unlocks.add(accessPointId + " by " + pass.passId);
            return null;
        }
        if (method.equals("POST") && (m = ENGAGE.matcher(path)).matches()) {
            accessPointOf(pass, m.group(1));
            checkPassId(pass, body(exchange));
            for (JsonObject command : readerCommands) {
                if (command.get("id").getAsString().equals(m.group(2)) && commandCovers(command, Set.of(Long.parseLong(m.group(1))))) {
                    command.addProperty("inputDeviceState", 1);
                    command.addProperty("inputDeviceStatusUpdated", Instant.now().toString());
                    return null;
                }
            }
            throw new HttpError(404, "Reader command not found");
        }
        if ((m = CONTROL_LOCK.matcher(path)).matches()) {
            return controlLock(m.group(1), m.group(2), method, body(exchange), pass);
        }
        throw new HttpError(404, "Not found: " + method + " " + path);
    }

    private JsonElement token(HttpExchange exchange, Map<String, List<String>> query) throws HttpError {
        if (!clientCredentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new HttpError(401, "Invalid client");
        }
        String grantType = first(query, "grant_type");
        String refreshToken;
        Grant grant = new Grant();
        if ("invitation".equals(grantType)) {
            Pass pass = passes.get(first(query, "email"));
            if (pass == null || !pass.passCode.equals(first(query, "access_code"))) {
                throw new HttpError(400, "Invalid pass id or code");
            }
            grant.userId = pass.userId;
            grant.passId = pass.passId;
            refreshToken = refreshToken(grant);
        } else if ("refresh_token".equals(grantType)) {
            refreshToken = first(query, "refresh_token");
            Grant refreshed = refreshTokens.get(refreshToken);
            if (refreshed == null) throw new HttpError(400, "Invalid refresh token");
            grant.userId = refreshed.userId;
            grant.passId = refreshed.passId;
        } else {
            throw new HttpError(400, "Unsupported grant type");
        }
        grant.expiresAt = System.currentTimeMillis() + accessTokenLifetimeMillis;
        String accessToken = randomHex(24);
        accessTokens.put(accessToken, grant);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("refresh_token", refreshToken);
        return answer;
    }

    private String refreshToken(Grant grant) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        JsonObject payload = new JsonObject();
        payload.addProperty("user_id", grant.userId);
        payload.addProperty("user_name", grant.passId);
        payload.addProperty("jti", randomHex(16));
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(gson.toJson(payload).getBytes(StandardCharsets.UTF_8));
        String token = unsigned + "." + encoder.encodeToString(sign(unsigned));
        refreshTokens.put(token, grant);
        return token;
    }

    private Grant grant(HttpExchange exchange) throws HttpError {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = authorization == null || !authorization.startsWith("Bearer ")
                ? null : accessTokens.get(authorization.substring("Bearer ".length()));
        if (grant == null || grant.expiresAt <= System.currentTimeMillis()) {
            throw new HttpError(401, "Invalid or expired access token");
        }
        return grant;
    }

    private JsonElement controlLock(String accessPointId, String action, String method, JsonObject body, Pass pass) throws HttpError {
        JsonObject accessPoint = accessPointOf(pass, accessPointId);
        if (accessPoint.get("controlLockSerialNumber").isJsonNull()) throw new HttpError(404, "Not a control lock");
        JsonObject answer = new JsonObject();
        switch (method + " " + action) {
            case "POST controlLockUnlock": {
                String command = Base64.getEncoder().encodeToString(sign(accessPointId + ":" + body.get("requestPayload").getAsString()));
                pendingUnlockCommands.put(accessPointId, command);
                answer.addProperty("commandPayload", command);
                return answer;
            }
            case "POST controlLockUnlockStatus":
                if (body.get("responsePayload").getAsString().isEmpty() || pendingUnlockCommands.remove(accessPointId) == null) {
                    throw new HttpError(409, "No unlock command is pending for this control lock");
                }
                unlocks.add(accessPointId + " by " + pass.passId);
                return null;
            case "POST config": {
                if (!tempKeys.containsKey(accessPointId) || body.has("resetTempKey") && body.get("resetTempKey").getAsBoolean()) {
                    tempKeys.put(accessPointId, randomHex(16));
                }
                String config = Base64.getEncoder().encodeToString(
                        sign(accessPointId + ":" + tempKeys.get(accessPointId) + ":" + body.get("requestPayload").getAsString()));
                issuedConfigs.put(accessPointId, config);
                answer.addProperty("commandPayload", config);
                answer.add("additionalCommandPayloads", new JsonArray());
                return answer;
            }
            case "PUT config/save":
                if (!body.has("encryptedConfig") || !body.get("encryptedConfig").getAsString().equals(issuedConfigs.get(accessPointId))) {
                    throw new HttpError(409, "This configuration was not issued for this control lock");
                }
                configuredControlLocks.add(accessPointId);
                return null;
            default:
                throw new HttpError(405, "Method not allowed");
        }
    }

    private JsonObject readerCommands(List<String> deviceObjectIds) {
        Set<Long> ids = new HashSet<>();
        for (String id : deviceObjectIds) ids.add(Long.parseLong(id));
        JsonArray data = new JsonArray();
        for (JsonObject command : readerCommands) {
            if (commandCovers(command, ids)) data.add(command);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private static boolean commandCovers(JsonObject command, Set<Long> ids) {
        for (JsonElement accessPoint : command.getAsJsonArray("readerCommandAccessPoints")) {
            if (ids.contains(accessPoint.getAsJsonObject().get("deviceObjectId").getAsLong())) return true;
        }
        return false;
    }

    private JsonObject passJson(Pass pass) {
        JsonObject json = new JsonObject();
        json.addProperty("passId", pass.passId);
        json.addProperty("bleCredential", pass.bleCredential);
        json.addProperty("bleAuthTimeFrame", 30);
        JsonArray passSites = new JsonArray();
        for (int siteId : pass.siteIds) passSites.add(siteJson(siteId));
        json.add("sites", passSites);
        return json;
    }

    private JsonObject siteJson(int siteId) {
        JsonObject site = sites.get(siteId).deepCopy();
        JsonArray siteAccessPoints = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : accessPoints.entrySet()) {
            if (accessPointSites.get(entry.getKey()) == siteId) siteAccessPoints.add(entry.getValue());
        }
        site.add("accessPoints", siteAccessPoints);
        return site;
    }

    private int siteOf(Pass pass, int siteId) throws HttpError {
        for (int id : pass.siteIds) {
            if (id == siteId) return siteId;
        }
        throw new HttpError(404, "Site not found");
    }

    private JsonObject accessPointOf(Pass pass, String accessPointId) throws HttpError {
        Integer siteId = accessPointSites.get(accessPointId);
        if (siteId == null) throw new HttpError(404, "Access point not found");
        siteOf(pass, siteId);
        return accessPoints.get(accessPointId);
    }

    private JsonObject page(List<JsonElement> items, Map<String, List<String>> query) {
        String offsetParameter = first(query, "offset");
        int offset = offsetParameter == null ? 0 : Integer.parseInt(offsetParameter);
        JsonArray data = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + pageSize); i++) data.add(items.get(i));
        JsonObject answer = new JsonObject();
        answer.addProperty("offset", offset);
        answer.addProperty("pageSize", pageSize);
        answer.addProperty("count", items.size());
        answer.add("data", data);
        return answer;
    }

    /** Filters have the form "name__eq:NAME"; an empty filter matches every name. */
    private static boolean matches(String name, String filter) {
        return filter == null || filter.isEmpty() || filter.equals("name__eq:" + name);
    }

    private static void checkPassId(Pass pass, JsonObject body) throws HttpError {
        if (!pass.passId.equals(body.get("passId").getAsString())) {
            throw new HttpError(403, "The pass does not belong to this token");
        }
    }

    private static boolean connectedToOneOf(JsonObject body, Set<String> bssids) {
        for (JsonElement wifi : body.getAsJsonObject("proximityData").getAsJsonArray("wifi")) {
            JsonObject network = wifi.getAsJsonObject();
            if (network.get("isConnected").getAsBoolean() && bssids.contains(network.get("bssid").getAsString())) return true;
        }
        return false;
    }

    private JsonObject body(HttpExchange exchange) {
        JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        return body == null ? new JsonObject() : body;
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> parameters = new HashMap<>();
        if (rawQuery == null) return parameters;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            parameters.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return parameters;
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
