/*
 * Stand-in for the telmerex SDK's backend, which cannot be had here. It serves, over HTTPS on
 * 127.0.0.1 at a port it picks, the calls POST {url()}v4/sdk/{Call} that the SDK's CoreClient
 * makes, with HTTP Basic auth for the client it is given. Its certificate and key are
 * backend-cert.pem and backend-key.pem beside this file. Its state is what it is given (files held
 * for a user, addFile, with their sub-files, addSubFile) and what it keeps: app instances it created, registration tokens it issued
 * for a user name (tokenFor, as a confirmation message would carry them), devices, files added and
 * removed by request, LC messages and operation results received. A sync answers from that state:
 * SYNCHRONIZE_META with the files the device has not seen, then MORE_AVAILABLE with one deploy or
 * delete operation a round until every file is on the device, then DONE.
 */
package com.telmerex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TelmerexServer {
    /** Status codes of the replies; 30000 and above are errors. */
    public static final int OK = 0;
    public static final int INVALID_REQUEST = 30001;
    public static final int UNKNOWN_INSTANCE = 30002;
    public static final int WRONG_TOKEN = 30003;
    public static final int NOT_REGISTERED = 30004;
    public static final int UNKNOWN_FILE = 30005;

    private final SecureRandom random = new SecureRandom();
    private final String clientCredentials;
    private final HttpsServer server;

    private final Map<String, Instance> instances = new HashMap<>();
    private final Map<String, List<HeldFile>> files = new HashMap<>();
    private final List<JSONObject> lcMessages = new ArrayList<>();
    private final List<JSONObject> operationResults = new ArrayList<>();
    private long nextOperationId = 1;

    private static class Instance {
        String user;
        String token;
        String deviceId;
        JSONObject device = new JSONObject();
        Map<HeldFile, FileOnDevice> files = new LinkedHashMap<>();
        Map<Long, HeldFile> pending = new HashMap<>();
    }

    private static class HeldFile {
        long projectId;
        String definitionName;
        byte[] name;
        String description;
        byte[] data;
        byte[] key;
        int metadataVersion = 1;
        boolean removed;
        List<HeldFile> subFiles = new ArrayList<>();
    }

    private static class FileOnDevice {
        int metadataVersion;
        String state = "deployInProgress";
    }

    /**
     * Starts the server; requests must carry Basic auth with clientId and secret.
     */
    public TelmerexServer(String clientId, String secret) throws Exception {
        clientCredentials = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        keyStore.load(null);
        keyStore.setKeyEntry("backend", privateKey(), new char[0], new Certificate[]{certificate()});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The server's certificate (backend-cert.pem).
     */
    public static Certificate certificate() throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(read("backend-cert.pem")));
    }

    private static PrivateKey privateKey() throws Exception {
        String pem = new String(read("backend-key.pem"), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("EC", "SunEC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = TelmerexServer.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }

    /**
     * The base URL, to be handed to the SDK's start() as the backend URL.
     */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Holds a file for a user, opened by readers with the given read-write key; it reaches each of
     * the user's devices with their next sync.
     */
    public synchronized void addFile(String user, long projectId, String definitionName, byte[] name, String description, byte[] data, byte[] key) {
        HeldFile file = new HeldFile();
        file.key = key;
        file.projectId = projectId;
        file.definitionName = definitionName;
        file.name = name;
        file.description = description;
        // the plugin stores whole 16-byte pages
        file.data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        files.computeIfAbsent(user, u -> new ArrayList<>()).add(file);
    }

    /**
     * Gives a file held for a user a sub-file of the given name (in the file's project) and data,
     * opened with the file's key; it goes to the device with the file.
     */
    public synchronized void addSubFile(String user, byte[] file, byte[] name, byte[] data) {
        for (HeldFile held : files.getOrDefault(user, new ArrayList<>())) {
            if (Arrays.equals(held.name, file)) {
                HeldFile sub = new HeldFile();
                sub.projectId = held.projectId;
                sub.name = name;
                sub.key = held.key;
                sub.data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
                held.subFiles.add(sub);
            }
        }
    }

    /**
     * Offers a file of a definition to a user: it shows as available on the user's devices, which
     * may request it.
     */
    public synchronized void offerFile(String user, long projectId, String definitionName, String description) {
        addFile(user, projectId, definitionName, null, description, new byte[0], null);
    }

    /**
     * The device fields last sent by the user's registered device, or null.
     */
    public synchronized JSONObject deviceOf(String user) {
        for (Instance instance : instances.values()) {
            if (user.equals(instance.user) && instance.deviceId != null) return instance.device;
        }
        return null;
    }

    /**
     * The registration token last issued for a user, or null.
     */
    public synchronized String tokenFor(String user) {
        String token = null;
        for (Instance instance : instances.values()) {
            if (user.equals(instance.user) && instance.token != null) {
                token = instance.token;
            }
        }
        return token;
    }

    public synchronized List<JSONObject> lcMessages() {
        return new ArrayList<>(lcMessages);
    }

    public synchronized List<JSONObject> operationResults() {
        return new ArrayList<>(operationResults);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] reply = new byte[0];
        String path = exchange.getRequestURI().getPath();
        if (!clientCredentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"sdk\"");
        } else if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/v4/sdk/[A-Z][A-Za-z]+")) {
            code = 404;
        } else {
            String call = Character.toLowerCase(path.charAt(8)) + path.substring(9);
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject response;
                synchronized (this) {
                    response = answer(call, request.getJSONObject(call + "Request"));
                }
                if (response == null) {
                    code = 404;
                } else {
                    reply = new JSONObject().put(call + "Response", response).toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().add("Content-Type", "application/json");
                }
            } catch (JSONException | IllegalArgumentException e) {
                code = 400;
            }
        }
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static JSONObject status(JSONObject response, int code, String message) throws JSONException {
        return response.put("status", new JSONObject().put("code", code).put("message", message));
    }

    private JSONObject answer(String call, JSONObject request) throws JSONException {
        JSONObject response = new JSONObject();
        if (call.equals("initiateRegistration")) {
            Instance instance = new Instance();
            instance.user = request.getString("publicRegistrationId");
            instance.token = String.format("%06d", random.nextInt(1_000_000));
            instance.device = request;
            String id = newId();
            instances.put(id, instance);
            return status(response, OK, "").put("mobileAppInstanceId", id);
        }
        Instance instance = instances.get(request.getString("mobileAppInstanceId"));
        if (instance == null) {
            return status(response, UNKNOWN_INSTANCE, "unknown mobileAppInstanceId");
        }
        switch (call) {
            case "register":
                if (instance.token == null || !instance.token.equals(request.getString("token"))) {
                    return status(response, WRONG_TOKEN, "wrong token");
                }
                instance.token = null;
                instance.deviceId = newId();
                return status(response, OK, "").put("deviceId", instance.deviceId);
            case "lastOperationResult":
                operationResults.add(request);
                return status(response, OK, "");
        }
        if (instance.deviceId == null) {
            return status(response, NOT_REGISTERED, "not registered");
        }
        switch (call) {
            case "unregister":
                instances.remove(request.getString("mobileAppInstanceId"));
                return status(response, OK, "");
            case "updateDeviceInfo":
                for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    instance.device.put(key, request.get(key));
                }
                return status(response, OK, "");
            case "requestAddFile":
                JSONObject definition = request.getJSONObject("fileDefinitionIdentifier");
                byte[] name = new byte[8];
                random.nextBytes(name);
                JSONArray parameters = request.optJSONArray("parameters");
                addFile(instance.user, definition.getLong("projectId"), definition.getString("fileDefinitionName"), name,
                        definition.getString("fileDefinitionName"), String.valueOf(parameters).getBytes(StandardCharsets.UTF_8), name);
                return status(response, OK, "");
            case "requestRemoveFile":
                HeldFile file = find(instance.user, request.getJSONObject("fileName"));
                if (file == null) {
                    return status(response, UNKNOWN_FILE, "unknown file");
                }
                file.removed = true;
                file.metadataVersion++;
                return status(response, OK, "");
            case "synchronize":
                return synchronize(instance, request, response);
        }
        return null;
    }

    private String newId() {
        byte[] id = new byte[12];
        random.nextBytes(id);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
    }

    private HeldFile find(String user, JSONObject fileName) throws JSONException {
        for (HeldFile file : files.getOrDefault(user, new ArrayList<>())) {
            if (file.projectId == fileName.getLong("namespace") && Arrays.equals(file.name, Base64.getDecoder().decode(fileName.getString("name")))) {
                return file;
            }
        }
        return null;
    }

    private JSONObject synchronize(Instance instance, JSONObject request, JSONObject response) throws JSONException {
        JSONArray messages = request.optJSONArray("lcMessages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            lcMessages.add(messages.getJSONObject(i));
        }
        for (HeldFile file : files.getOrDefault(instance.user, new ArrayList<>())) {
            FileOnDevice onDevice = instance.files.computeIfAbsent(file, f -> new FileOnDevice());
            if (file.name == null) onDevice.state = "available";
            if (file.removed && onDevice.state.equals("deployInProgress")) {
                // never reached the device
                onDevice.state = "removed";
            }
        }
        // results of the operations of the last reply; an operation not answered is sent again
        List<HeldFile> changed = new ArrayList<>();
        JSONArray results = request.optJSONArray("seOperations");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            HeldFile file = instance.pending.get(result.getLong("operationId"));
            if (file != null) {
                JSONObject answer = new JSONObject(new String(Base64.getDecoder().decode(result.getString("seData")), StandardCharsets.UTF_8));
                boolean done = answer.getJSONObject("status").getInt("code") == 0;
                instance.files.get(file).state = !done ? "rejected" : file.removed ? "removed" : "deployed";
                changed.add(file);
            }
        }
        instance.pending.clear();
        if (request.getJSONObject("syncContent").optBoolean("forceSync")) {
            for (FileOnDevice onDevice : instance.files.values()) {
                onDevice.metadataVersion = 0;
            }
        }
        List<HeldFile> unseen = new ArrayList<>();
        for (Map.Entry<HeldFile, FileOnDevice> entry : instance.files.entrySet()) {
            if (entry.getValue().metadataVersion != entry.getKey().metadataVersion) {
                entry.getValue().metadataVersion = entry.getKey().metadataVersion;
                unseen.add(entry.getKey());
            }
        }
        JSONArray updates = new JSONArray();
        for (HeldFile file : unseen.isEmpty() ? changed : unseen) {
            String state = instance.files.get(file).state;
            updates.put(update(file, file.removed && state.equals("deployed") ? "removeInProgress" : state));
        }
        response.put("files", updates);
        if (!unseen.isEmpty()) {
            return status(response, OK, "").put("operation", "SYNCHRONIZE_META");
        }
        for (Map.Entry<HeldFile, FileOnDevice> entry : instance.files.entrySet()) {
            HeldFile file = entry.getKey();
            String state = entry.getValue().state;
            if (file.removed ? state.equals("deployed") : state.equals("deployInProgress")) {
                long operationId = nextOperationId++;
                instance.pending.put(operationId, file);
                String seData = Base64.getEncoder().encodeToString(operation(file).toString().getBytes(StandardCharsets.UTF_8));
                response.put("seOperations", new JSONArray().put(new JSONObject().put("seData", seData).put("operationId", operationId)));
                return status(response, OK, "").put("operation", "MORE_AVAILABLE");
            }
        }
        return status(response, OK, "").put("operation", "DONE");
    }

    private static JSONObject fileName(HeldFile file) throws JSONException {
        return new JSONObject().put("namespace", file.projectId).put("name", Base64.getEncoder().encodeToString(file.name));
    }

    private static JSONObject update(HeldFile file, String state) throws JSONException {
        JSONObject info = new JSONObject()
                .put("fileName", file.name == null ? null : fileName(file))
                .put("fileDefinitionIdentifier", new JSONObject().put("projectId", file.projectId).put("fileDefinitionName", file.definitionName))
                .put("fileStateSdk", state)
                .put("metadataVersion", file.metadataVersion);
        JSONObject description = new JSONObject().put("systemParamName", "description").put("value", new JSONObject().put("stringValue", file.description));
        return new JSONObject().put("fileInfo", info).put("targetPlugin", "PL1")
                .put("metadata", new JSONObject().put("meta", new JSONArray().put(description)));
    }

    /**
     * The plugin command that puts the file and its sub-files on the device or deletes them there.
     */
    private static JSONObject operation(HeldFile file) throws JSONException {
        JSONArray fileList = new JSONArray();
        List<HeldFile> parts = new ArrayList<>(List.of(file));
        parts.addAll(file.subFiles);
        for (HeldFile part : parts) {
            JSONObject entry = new JSONObject().put("fileName", fileName(part));
            if (!file.removed) {
                // the reader's key is known to the file by the first 16 bytes of its SHA-256
                byte[] keyHash = Arrays.copyOf(sha256(part.key), 16);
                String none = Base64.getEncoder().encodeToString(new byte[16]);
                entry.put("fileType", 1).put("fileSize", part.data.length).put("dataOffset", 0).put("dataLength", part.data.length)
                        .put("rfInterfaces", new JSONObject().put("bleCentral", true).put("blePeripheral", true).put("hce", true))
                        .put("keyDeriveInfo", Base64.getEncoder().encodeToString(part.name)).put("keyK2EHash", none).put("keyK2ROHash", none)
                        .put("keyK2RWHash", Base64.getEncoder().encodeToString(keyHash)).put("keyK2WOHash", none)
                        .put("data", Base64.getEncoder().encodeToString(part.data));
            }
            fileList.put(entry);
        }
        return new JSONObject().put("operation", file.removed ? "LC_DELETE_2" : "LC_DEPLOY_2").put("caller", "LC").put("apiVersion", 3)
                .put("mainFileName", fileName(file)).put("fileList", fileList);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
