/*
 * Stand-in for the PBX server the app talks to (the real one can't be had). It serves, on 127.0.0.1 only,
 * the HTTPS REST paths the app calls and the presence WebSocket (wss, port 8885), from stubs/pbxstub/seed.json,
 * keeping state for the run. TLS key: target/pbx-stub.p12 (made at build time by keytool, password "changeit"; its
 * certificate also as target/pbx-stub.crt).
 *
 * Auth: POST /api/account/extension/sip/verify {domain, extension_number, sip_password} gives
 * {access_token, expires, id, voicemail_number, api_version}; every other path needs header access-token
 * (or access_token) and answers 401 {"code":401,"message":...} when it is missing, unknown or expired.
 * v12 lists page with pagination (1-based, below 1 = 1) and pagesize, "count" = rows in the page.
 * v16 lists page with skip/top, filter ("field op 'value'" joined by " and ", else free text), orderby
 * "field asc|desc"; "count" = total, only with count=true.
 *   GET  /api/user                              {id, extension_number, display_name, email}
 *   GET  /api/user/balance                      {balance}
 *   GET  /api/user/extension/params             extension params (UserPBXConfig)
 *   POST /api/user/extension/params             the same shape; profile, voice_mail, options, office_hours,
 *                                               forward_rules and password replace the stored ones
 *   GET  /api/feature_access_codes              v16 {items:[{feature, code}]}
 *   GET  /api/extensions/list                   v12 {count, extensions:[...]}, filter = free text
 *   GET  /api/users                             v16 {items:[...]}
 *   GET  /api/contacts/version                  {version}
 *   GET  /api/contacts/group/list               v12 {count, contactGroups:[{id, name, count, description}]}
 *   GET  /api/contacts/list?contact_grpid       v12 {count, contacts:[...]}
 *   GET  /api/contacts                          v16 {items:[...]}
 *   GET  /api/contact_groups                    v16 {items:[{id, name, description}]}
 *   GET  /api/contact_groups/{id}/contacts      v16 {items:[...]}
 *   GET  /api/callqueues/list                   v12 {count, queues:[...]}
 *   GET  /api/call_queues                       v16 {items:[...]}
 *   POST /api/user/call_queues/{id}/agent_status  {"status": LOGGED_IN|LOGGED_OUT|READY|NOT_READY}
 *   GET  /api/ringgroups/list                   v12 {count, groups:[...]}
 *   GET  /api/virtual_receptionists/list        v12 {count, virtual_receptionists:[...]}
 *   GET  /api/user/chats/sessions               v16 {items:[{id}]}, optional status=unread
 *   GET  /api/user/chats/sessions/{id}/messages v16 {items:[message]}
 *   GET  /api/comm_message/contact_list         v12 {count, extensions:[{extension_number}]}, optional status=unread
 *   GET  /api/comm_message/list                 v12 {count, messages:[message]}
 *   POST /api/comm_message/update               {"msg_ids":[...]} marks them read
 *   GET  /api/files/{id}                        the file's bytes
 *   POST /api/files?name=<file name>            the body is the file (its Content-Type kept); answers {id}
 * Presence (wss://127.0.0.1:8885): {"command":"auth",extension_number,password,domain}, then
 * {"command":"subscribe"|"unsubscribe","topics":[...],"extensions":[...]}; replies {"command","status":0|401|400};
 * events extension_status, extension_presence, extension_call and extension_agent_status.
 */
package pbxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a loopback HTTPS server and a TLS WebSocket server over one mutable seed JSON object, which
 * is the whole store: REST calls, the setters used by tests and the presence socket read and
 * change it, mostly under this object's lock. Every REST request goes through handle, which
 * resolves the access token first (except for sign-in) and turns HttpError or JSON failures into
 * error bodies. Note and call-status changes are pushed to subscribed sockets and to registered
 * watchers, while agent-status changes go to the sockets only. The running instance is kept in a
 * system property, so a later start can stop it before binding the fixed presence port again.
 */
public class PbxServer implements AutoCloseable {

    public static final int PRESENCE_PORT = 8885;
    /** System property holding the running server, seen from every class loader of the JVM (Robolectric's sandboxes). */
    public static final String RUNNING = "pbxstub.running";

    private final JSONObject seed;
    private final Map<String, String[]> tokens = new HashMap<>(); // token -> {extension, expiry ms}
    private HttpsServer http;
    private ExecutorService executor;
    private Presence presence;

    private PbxServer(JSONObject seed) {
        this.seed = seed;
    }

    /** Starts the REST server on httpsPort (0 = any free port) and the presence socket on 8885. */
    public static PbxServer start(int httpsPort) throws Exception {
        // The presence port is fixed, so a server still running in this JVM is stopped first.
        Object running = System.getProperties().get(RUNNING);
        if (running instanceof AutoCloseable) ((AutoCloseable) running).close();
        String seedPath = System.getProperty("pbxstub.seed", "stubs/pbxstub/seed.json");
        String keyPath = System.getProperty("pbxstub.keystore", "target/pbx-stub.p12");
        PbxServer server = new PbxServer(new JSONObject(new String(Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8)));
        SSLContext ssl = sslContext(keyPath);
        InetAddress local = InetAddress.getLoopbackAddress();
        server.http = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
        server.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.http.createContext("/", server::handle);
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.start();
        server.presence = server.new Presence(new InetSocketAddress(local, PRESENCE_PORT));
        server.presence.setReuseAddr(true);
        server.presence.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        server.presence.start();
        if (!server.presence.started.await(10, TimeUnit.SECONDS) || server.presence.failure != null) {
            server.stop();
            throw new IOException("presence socket not started: " + server.presence.failure);
        }
        System.getProperties().put(RUNNING, server);
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        stop();
    }

    public void stop() {
        System.getProperties().remove(RUNNING, this);
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        try {
            if (presence != null) presence.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Run by hand: java pbxstub.PbxServer [httpsPort]. */
    public static void main(String[] args) throws Exception {
        PbxServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("PBX stand-in on https://127.0.0.1:" + server.getPort() + " and wss://127.0.0.1:" + PRESENCE_PORT);
    }

    /** The api_version answered at sign-in; the app picks its v12 or v16 code by it. */
    public synchronized void setApiVersion(String version) throws JSONException {
        seed.put("api_version", version);
    }

    /** Drops every token, as a server restart does: later requests with them get 401. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** The extension changed its presence note (e.g. the app published a status over SIP). */
    public void setPresenceNote(String extension, String note) throws JSONException {
        synchronized (this) {
            extension(extension).put("presence_note", note);
        }
        presence.event(extension, extensionEvent("extension_presence", extension).put("presence_note", note));
        presenceChanged(extension);
    }

    /** The extension's call state changed. */
    public void setCallStatus(String extension, String callStatus) throws JSONException {
        synchronized (this) {
            extension(extension).put("call_status", callStatus);
        }
        presence.event(extension, extensionEvent("extension_call", extension).put("call_status", callStatus));
        presenceChanged(extension);
    }

    /** Stores a message (e.g. one sent over SIP to an offline extension); returns its id. */
    public synchronized String addMessage(String sender, String receiver, String mimeType, String content) throws JSONException {
        JSONArray messages = seed.getJSONArray("messages");
        long id = 0;
        for (JSONObject m : list(messages)) id = Math.max(id, m.getLong("id"));
        JSONObject m = new JSONObject().put("id", String.valueOf(id + 1)).put("sender", sender).put("receiver", receiver)
                .put("created_at", Instant.ofEpochMilli(System.currentTimeMillis()).toString().replaceFirst("(\\d\\d:\\d\\d:\\d\\d)Z$", "$1.000Z"))
                .put("mime_type", mimeType).put("content", content).put("status", "unread");
        messages.put(m);
        return m.getString("id");
    }

    // ---------------------------------------------------------------- presence to the SIP side

    /** The SIP stand-in's subscriptions: (extension, watcher), told each change of that extension's presence. */
    private final List<Map.Entry<String, BiConsumer<String, String>>> presenceWatchers = new CopyOnWriteArrayList<>();

    /**
     * What the extension's SIP presence agent tells: null while it is offline (or unknown), else its call status
     * while in a call, else its note.
     */
    public synchronized String presenceText(String extension) throws JSONException {
        JSONObject e = findOrNull(seed.getJSONArray("extensions"), "extension_number", extension);
        if (e == null || !presence.online(extension)) return null;
        return e.getString("call_status").isEmpty() ? e.getString("presence_note") : e.getString("call_status");
    }

    /**
     * Tells watcher (extension, presenceText) now and after each change of the extension's presence, until
     * unwatchPresence; java.* types only, so a caller in another class loader can hand it in.
     */
    public void watchPresence(String extension, BiConsumer<String, String> watcher) throws JSONException {
        presenceWatchers.add(new AbstractMap.SimpleImmutableEntry<>(extension, watcher));
        watcher.accept(extension, presenceText(extension));
    }

    public void unwatchPresence(BiConsumer<String, String> watcher) {
        presenceWatchers.removeIf(w -> w.getValue() == watcher);
    }

    private void presenceChanged(String extension) throws JSONException {
        String text = presenceText(extension);
        for (Map.Entry<String, BiConsumer<String, String>> w : presenceWatchers) {
            if (w.getKey().equals(extension)) w.getValue().accept(extension, text);
        }
    }

    private static SSLContext sslContext(String keyPath) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyPath)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // ---------------------------------------------------------------- REST

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            boolean post = "POST".equals(ex.getRequestMethod());
            Object result;
            synchronized (this) {
                if (post && path.equals("/api/account/extension/sip/verify")) {
                    result = verify(body(body));
                } else {
                    String ext = user(ex);
                    Matcher m;
                    if (post && path.equals("/api/files")) {
                        result = upload(q.get("name"), ex.getRequestHeaders().getFirst("Content-Type"), raw);
                    } else if (!post && (m = Pattern.compile("/api/files/([^/]+)").matcher(path)).matches()) {
                        JSONObject file = find(seed.getJSONArray("files"), "id", m.group(1), "file");
                        type = file.getString("mime_type");
                        result = Base64.getDecoder().decode(file.getString("data_base64"));
                    } else {
                        result = post ? post(path, ext, body(body)) : get(path, ext, q);
                    }
                }
            }
            out = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (HttpError e) {
            code = e.code;
            out = error(code, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            code = 400;
            out = error(code, String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject verify(JSONObject req) throws JSONException, HttpError {
        String number = req.optString("extension_number");
        JSONObject ext = number.isEmpty() ? null : findOrNull(seed.getJSONArray("extensions"), "extension_number", number);
        if (ext == null || !seed.getString("domain").equalsIgnoreCase(req.optString("domain"))
                || !ext.getString("password").equals(req.optString("sip_password"))) {
            throw new HttpError(401, "invalid extension, domain or password");
        }
        int expires = seed.getInt("token_expires");
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[]{number, String.valueOf(System.currentTimeMillis() + expires * 1000L)});
        return new JSONObject().put("access_token", token).put("expires", expires).put("id", ext.getString("id"))
                .put("voicemail_number", ext.getString("voicemail_number")).put("api_version", seed.getString("api_version"));
    }

    /** Whether the extension holds this SIP password: how the PBX answers a REGISTER (the SIP stand-in asks). */
    public synchronized boolean checkSipPassword(String extension, String password) throws JSONException {
        JSONObject ext = findOrNull(seed.getJSONArray("extensions"), "extension_number", extension);
        return ext != null && ext.getString("password").equals(password);
    }

    /** The extension number the request's token belongs to. */
    private String user(HttpExchange ex) throws HttpError {
        String token = ex.getRequestHeaders().getFirst("access-token");
        if (token == null) token = ex.getRequestHeaders().getFirst("access_token");
        String[] entry = token == null ? null : tokens.get(token);
        if (entry == null) throw new HttpError(401, "missing or unknown access token");
        if (Long.parseLong(entry[1]) < System.currentTimeMillis()) {
            tokens.remove(token);
            throw new HttpError(401, "access token expired");
        }
        return entry[0];
    }

    private Object get(String path, String me, Map<String, String> q) throws JSONException, HttpError {
        JSONObject self = extension(me);
        Matcher m;
        switch (path) {
            case "/api/user":
                return new JSONObject().put("id", self.getString("id")).put("extension_number", me)
                        .put("display_name", displayName(self)).put("email", self.getString("email"));
            case "/api/user/balance":
                return new JSONObject().put("balance", self.getString("balance"));
            case "/api/user/extension/params":
                return new JSONObject(self.getJSONObject("params").toString()).put("id", self.getString("id"))
                        .put("extension_number", me).put("password", self.getString("password"));
            case "/api/feature_access_codes":
                return v16(list(seed.getJSONArray("feature_access_codes")), q);
            case "/api/extensions/list": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject e : sorted(seed.getJSONArray("extensions"), "extension_number")) {
                    rows.add(pick(e, "id", "extension_number", "first_name", "last_name", "email", "status", "user_agent"));
                }
                return v12(search(rows, q.get("filter")), q, "extensions");
            }
            case "/api/users": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject e : sorted(seed.getJSONArray("extensions"), "extension_number")) {
                    rows.add(pick(e, "id", "extension_number", "email", "display_name", "avatar").put("name", fullName(e)));
                }
                return v16(rows, q);
            }
            case "/api/contacts/version":
                return new JSONObject().put("version", seed.getString("contacts_version"));
            case "/api/contacts/group/list": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject g : list(seed.getJSONArray("contact_groups"))) {
                    rows.add(pick(g, "id", "name", "description").put("count", g.getJSONArray("members").length()));
                }
                return v12(rows, q, "contactGroups");
            }
            case "/api/contacts/list": {
                String group = q.get("contact_grpid");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject c : group == null ? list(seed.getJSONArray("contacts")) : members(group)) rows.add(c);
                return v12(rows, q, "contacts");
            }
            case "/api/contacts": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject c : list(seed.getJSONArray("contacts"))) rows.add(contactV16(c));
                return v16(rows, q);
            }
            case "/api/contact_groups": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject g : list(seed.getJSONArray("contact_groups"))) rows.add(pick(g, "id", "name", "description"));
                return v16(rows, q);
            }
            case "/api/callqueues/list":
                return v12(queues(), q, "queues");
            case "/api/call_queues":
                return v16(queues(), q);
            case "/api/ringgroups/list":
                return v12(list(seed.getJSONArray("ring_groups")), q, "groups");
            case "/api/virtual_receptionists/list":
                return v12(list(seed.getJSONArray("virtual_receptionists")), q, "virtual_receptionists");
            case "/api/user/chats/sessions": {
                // one session per peer, the latest conversation first
                LinkedHashMap<String, Boolean> peers = new LinkedHashMap<>();
                List<JSONObject> all = sorted(seed.getJSONArray("messages"), "created_at");
                Collections.reverse(all);
                for (JSONObject msg : all) {
                    boolean in = msg.getString("receiver").equals(me);
                    if (!in && !msg.getString("sender").equals(me)) continue;
                    String peer = in ? msg.getString("sender") : msg.getString("receiver");
                    boolean unread = in && "unread".equals(msg.getString("status"));
                    peers.put(peer, peers.getOrDefault(peer, false) || unread);
                }
                List<JSONObject> rows = new ArrayList<>();
                for (Map.Entry<String, Boolean> e : peers.entrySet()) {
                    if (!"unread".equals(q.get("status")) || e.getValue()) rows.add(new JSONObject().put("id", e.getKey()));
                }
                return v16(rows, q);
            }
            case "/api/comm_message/contact_list": {
                LinkedHashMap<String, Boolean> senders = new LinkedHashMap<>();
                for (JSONObject msg : sorted(seed.getJSONArray("messages"), "created_at")) {
                    if (!msg.getString("receiver").equals(me)) continue;
                    String from = msg.getString("sender");
                    senders.put(from, senders.getOrDefault(from, false) || "unread".equals(msg.getString("status")));
                }
                List<JSONObject> rows = new ArrayList<>();
                for (Map.Entry<String, Boolean> e : senders.entrySet()) {
                    if (!"unread".equals(q.get("status")) || e.getValue()) rows.add(new JSONObject().put("extension_number", e.getKey()));
                }
                return v12(rows, q, "extensions");
            }
            case "/api/comm_message/list": {
                String sender = user(q.get("sender_extension")), receiver = user(q.get("receiver_extension"));
                boolean after = "SPECIFY_LIST_AFTER".equals(q.get("list_mode"));
                long anchor = Long.parseLong(q.getOrDefault("specify_msg_id", after ? "0" : String.valueOf(Long.MAX_VALUE)));
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject msg : list(seed.getJSONArray("messages"))) {
                    long id = msg.getLong("id");
                    if (msg.getString("sender").equals(sender) && msg.getString("receiver").equals(receiver)
                            && (after ? id > anchor : id < anchor)) rows.add(msg);
                }
                rows.sort(Comparator.comparingLong(o -> o.optLong("id")));
                if (!after) Collections.reverse(rows);
                if (q.containsKey("limit_count")) q.put("pagesize", q.get("limit_count"));
                return v12(rows, q, "messages");
            }
            default:
                if ((m = Pattern.compile("/api/contact_groups/([^/]+)/contacts").matcher(path)).matches()) {
                    List<JSONObject> rows = new ArrayList<>();
                    for (JSONObject c : members(m.group(1))) rows.add(contactV16(c));
                    return v16(rows, q);
                }
                if ((m = Pattern.compile("/api/user/chats/sessions/([^/]+)/messages").matcher(path)).matches()) {
                    String peer = user(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
                    List<JSONObject> rows = new ArrayList<>();
                    for (JSONObject msg : sorted(seed.getJSONArray("messages"), "created_at")) {
                        String s = msg.getString("sender"), r = msg.getString("receiver");
                        if ((s.equals(me) && r.equals(peer)) || (s.equals(peer) && r.equals(me))) rows.add(msg);
                    }
                    return v16(rows, q);
                }
                throw new HttpError(404, "no such path " + path);
        }
    }

    private Object post(String path, String me, JSONObject body) throws JSONException, HttpError {
        Matcher m;
        if (path.equals("/api/user/extension/params")) {
            JSONObject self = extension(me);
            if (body.has("password")) self.put("password", body.getString("password"));
            for (String key : new String[]{"profile", "voice_mail", "options", "office_hours", "forward_rules"}) {
                if (body.has(key)) self.getJSONObject("params").put(key, body.getJSONObject(key));
            }
            return get(path, me, new HashMap<String, String>());
        }
        if (path.equals("/api/comm_message/update")) {
            JSONArray ids = body.getJSONArray("msg_ids");
            Set<String> wanted = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) wanted.add(ids.getString(i));
            int n = 0;
            for (JSONObject msg : list(seed.getJSONArray("messages"))) {
                if (wanted.contains(msg.getString("id")) && msg.getString("receiver").equals(me)) {
                    msg.put("status", "read");
                    n++;
                }
            }
            return new JSONObject().put("count", n);
        }
        if ((m = Pattern.compile("/api/user/call_queues/([^/]+)/agent_status").matcher(path)).matches()) {
            JSONObject queue = find(seed.getJSONArray("call_queues"), "id", m.group(1), "call queue");
            JSONObject agents = queue.getJSONObject("agents");
            if (!agents.has(me)) throw new HttpError(403, "extension " + me + " is no agent of queue " + queue.getString("id"));
            String op = body.getString("status"), now = agents.getString(me);
            switch (op) {
                case "LOGGED_IN":
                    if ("LOGGED_OUT".equals(now)) agents.put(me, "NOT_READY");
                    break;
                case "LOGGED_OUT":
                    agents.put(me, "LOGGED_OUT");
                    break;
                case "READY":
                case "NOT_READY":
                    if ("LOGGED_OUT".equals(now)) throw new HttpError(409, "agent is logged out");
                    agents.put(me, op);
                    break;
                default:
                    throw new HttpError(400, "unknown status " + op);
            }
            presence.event(me, agentEvent(me));
            return new JSONObject().put("queue_number", queue.getString("extension_number")).put("status", agents.getString(me));
        }
        throw new HttpError(404, "no such path " + path);
    }

    // ---------------------------------------------------------------- data

    private static JSONObject body(String body) throws JSONException {
        body = body.trim();
        if (body.isEmpty()) return new JSONObject();
        if (body.startsWith("{")) return new JSONObject(body);
        return new JSONObject(params(body)); // form encoded
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Keeps an uploaded file (served later by GET /api/files/{id}); returns {id}. */
    private JSONObject upload(String name, String mimeType, byte[] data) throws JSONException {
        String id = UUID.randomUUID().toString();
        seed.getJSONArray("files").put(new JSONObject().put("id", id).put("name", name)
                .put("mime_type", mimeType == null ? "application/octet-stream" : mimeType)
                .put("data_base64", Base64.getEncoder().encodeToString(data)));
        return new JSONObject().put("id", id);
    }

    /** "101@domain", "sip:101@domain" or "101" -> "101". */
    private static String user(String uri) throws HttpError {
        if (uri == null || uri.isEmpty()) throw new HttpError(400, "missing extension");
        String u = uri.replaceFirst("^sips?:", "");
        return u.contains("@") ? u.substring(0, u.indexOf('@')) : u;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static List<JSONObject> sorted(JSONArray array, String key) throws JSONException {
        List<JSONObject> out = list(array);
        out.sort(Comparator.comparing(o -> o.optString(key)));
        return out;
    }

    private static JSONObject findOrNull(JSONArray array, String key, String value) throws JSONException {
        for (JSONObject o : list(array)) if (value.equals(o.optString(key))) return o;
        return null;
    }

    private static JSONObject find(JSONArray array, String key, String value, String what) throws JSONException, HttpError {
        JSONObject o = findOrNull(array, key, value);
        if (o == null) throw new HttpError(404, "no " + what + " " + value);
        return o;
    }

    private JSONObject extension(String number) throws JSONException {
        JSONObject e = findOrNull(seed.getJSONArray("extensions"), "extension_number", number);
        if (e == null) throw new JSONException("no extension " + number);
        return e;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, from.get(k));
        return out;
    }

    private static String fullName(JSONObject o) {
        return (o.optString("first_name") + " " + o.optString("last_name")).trim();
    }

    private static String displayName(JSONObject ext) {
        String d = ext.optString("display_name");
        return d.isEmpty() ? fullName(ext) : d;
    }

    private static JSONObject contactV16(JSONObject c) throws JSONException {
        return pick(c, "id", "company", "business", "business2", "home_phone", "home_phone2", "mobile_phone",
                "mobile_phone2", "email", "home_fax", "business_fax", "other", "pager").put("name", fullName(c));
    }

    private List<JSONObject> members(String groupId) throws JSONException, HttpError {
        JSONArray ids = find(seed.getJSONArray("contact_groups"), "id", groupId, "contact group").getJSONArray("members");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = findOrNull(seed.getJSONArray("contacts"), "id", ids.getString(i));
            if (c != null) out.add(c);
        }
        return out;
    }

    private List<JSONObject> queues() throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject qu : list(seed.getJSONArray("call_queues"))) {
            rows.add(pick(qu, "id", "name", "extension_number", "polling_strategy", "status"));
        }
        return rows;
    }

    /** Rows whose values contain the text, ignoring case; an empty text keeps all. */
    private static List<JSONObject> search(List<JSONObject> rows, String text) {
        if (text == null || text.trim().isEmpty()) return rows;
        String t = text.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows) {
            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                if (row.optString(it.next()).toLowerCase(Locale.ROOT).contains(t)) {
                    out.add(row);
                    break;
                }
            }
        }
        return out;
    }

    /** v12 page: pagination (1-based) and pagesize; count is the number of rows in the page. */
    private static JSONObject v12(List<JSONObject> rows, Map<String, String> q, String key) throws JSONException {
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("pagesize", "100")));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("pagination", "1")));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) items.put(rows.get(i));
        return new JSONObject().put("count", items.length()).put(key, items);
    }

    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s+(eq|ne|gt|ge|lt|le)\\s+'([^']*)'\\s*");

    /** v16 list: filter, orderby, skip, top; count (the total) when count=true. */
    private static JSONObject v16(List<JSONObject> rows, Map<String, String> q) throws JSONException {
        String filter = q.get("filter");
        if (filter != null && !filter.trim().isEmpty()) {
            String[] clauses = filter.split("(?i)\\s+and\\s+");
            boolean odata = true;
            for (String c : clauses) odata &= CLAUSE.matcher(c).matches();
            if (odata) {
                List<JSONObject> kept = new ArrayList<>();
                for (JSONObject row : rows) {
                    boolean ok = true;
                    for (String c : clauses) {
                        Matcher m = CLAUSE.matcher(c);
                        m.matches();
                        int cmp = compare(row.optString(m.group(1)), m.group(3));
                        switch (m.group(2)) {
                            case "eq": ok &= cmp == 0; break;
                            case "ne": ok &= cmp != 0; break;
                            case "gt": ok &= cmp > 0; break;
                            case "ge": ok &= cmp >= 0; break;
                            case "lt": ok &= cmp < 0; break;
                            default: ok &= cmp <= 0; break;
                        }
                    }
                    if (ok) kept.add(row);
                }
                rows = kept;
            } else {
                rows = search(rows, filter);
            }
        }
        String orderby = q.get("orderby");
        if (orderby != null && !orderby.trim().isEmpty()) {
            String[] parts = orderby.trim().split("\\s+");
            rows = new ArrayList<>(rows);
            rows.sort((a, b) -> compare(a.optString(parts[0]), b.optString(parts[0])));
            if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) Collections.reverse(rows);
        }
        int skip = Math.max(0, Integer.parseInt(q.getOrDefault("skip", "0")));
        int top = Math.max(0, Integer.parseInt(q.getOrDefault("top", "100")));
        JSONArray items = new JSONArray();
        for (int i = skip; i < rows.size() && i < skip + top; i++) items.put(rows.get(i));
        JSONObject out = new JSONObject().put("items", items);
        if ("true".equalsIgnoreCase(q.get("count"))) out.put("count", rows.size());
        return out;
    }

    /** Times compare as instants, numbers as numbers, else as text. */
    private static int compare(String a, String b) {
        try {
            return Instant.parse(a).compareTo(Instant.parse(b));
        } catch (RuntimeException notTime) {
            try {
                return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            } catch (RuntimeException notNumber) {
                return a.compareTo(b);
            }
        }
    }

    // ---------------------------------------------------------------- presence

    private String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private synchronized JSONObject extensionEvent(String type, String number) throws JSONException {
        return new JSONObject().put("event_type", type).put("tenant_id", seed.getString("tenant_id"))
                .put("extension", number + "@" + seed.getString("domain")).put("extension_id", extension(number).getString("id"))
                .put("time", now());
    }

    private synchronized JSONObject statusOf(String number) throws JSONException {
        JSONObject e = extension(number);
        return new JSONObject().put("extension", number + "@" + seed.getString("domain")).put("extension_id", e.getString("id"))
                .put("online", presence.online(number)).put("push_online", false)
                .put("presence_note", e.getString("presence_note")).put("call_status", e.getString("call_status")).put("time", now());
    }

    private synchronized JSONObject statusEvent(List<String> numbers) throws JSONException {
        JSONArray status = new JSONArray();
        for (String n : numbers) status.put(statusOf(n));
        return new JSONObject().put("event_type", "extension_status").put("tenant_id", seed.getString("tenant_id")).put("status", status);
    }

    /** The agent's status in every queue it belongs to, or null when it is in none. */
    private synchronized JSONObject agentEvent(String number) throws JSONException {
        JSONArray agentStatus = new JSONArray();
        for (JSONObject qu : list(seed.getJSONArray("call_queues"))) {
            JSONObject agents = qu.getJSONObject("agents");
            if (agents.has(number)) {
                agentStatus.put(new JSONObject().put("queue_number", qu.getString("extension_number")).put("status", agents.getString(number)));
            }
        }
        return agentStatus.length() == 0 ? null : extensionEvent("extension_agent_status", number).put("agent_status", agentStatus);
    }

    private static class Peer {
        String extension;
        final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    }

    private class Presence extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Presence(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new Peer());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Peer peer = conn.getAttachment();
            if (peer != null && peer.extension != null) {
                String ext = peer.extension;
                peer.extension = null;
                if (!online(ext)) statusChanged(ext);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            Peer peer = conn.getAttachment();
            String command = null;
            try {
                JSONObject msg = new JSONObject(text);
                command = msg.getString("command");
                if ("auth".equals(command)) {
                    String number = msg.optString("extension_number");
                    JSONObject ext;
                    synchronized (PbxServer.this) {
                        ext = findOrNull(seed.getJSONArray("extensions"), "extension_number", number);
                        if (ext == null || !ext.getString("password").equals(msg.optString("password"))
                                || !seed.getString("domain").equalsIgnoreCase(msg.optString("domain"))) ext = null;
                    }
                    if (ext == null) {
                        reply(conn, command, 401);
                        return;
                    }
                    boolean wasOnline = online(number);
                    peer.extension = number;
                    reply(conn, command, 0);
                    if (!wasOnline) statusChanged(number);
                } else if (peer.extension == null) {
                    reply(conn, command, 401);
                } else if ("subscribe".equals(command) || "unsubscribe".equals(command)) {
                    JSONArray exts = msg.getJSONArray("extensions");
                    List<String> added = new ArrayList<>();
                    synchronized (PbxServer.this) {
                        for (int i = 0; i < exts.length(); i++) {
                            String n = exts.getString(i);
                            if (findOrNull(seed.getJSONArray("extensions"), "extension_number", n) == null) continue;
                            if ("unsubscribe".equals(command)) peer.subscribed.remove(n);
                            else if (peer.subscribed.add(n)) added.add(n);
                        }
                    }
                    reply(conn, command, 0);
                    if (!added.isEmpty()) {
                        conn.send(statusEvent(added).toString());
                        for (String n : added) {
                            JSONObject agent = agentEvent(n);
                            if (agent != null) conn.send(agent.toString());
                        }
                    }
                } else {
                    reply(conn, command, 400);
                }
            } catch (JSONException e) {
                reply(conn, command, 400);
            }
        }

        private void reply(WebSocket conn, String command, int status) {
            try {
                conn.send(new JSONObject().put("command", command == null ? "" : command).put("status", status).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean online(String number) {
            for (WebSocket c : getConnections()) {
                Peer p = c.getAttachment();
                if (p != null && number.equals(p.extension)) return true;
            }
            return false;
        }

        void statusChanged(String number) {
            try {
                event(number, statusEvent(Collections.singletonList(number)));
                presenceChanged(number);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sends the event to every signed-in socket that subscribed the extension. */
        void event(String number, JSONObject event) {
            if (event == null) return;
            for (WebSocket c : getConnections()) {
                Peer p = c.getAttachment();
                if (p != null && p.extension != null && p.subscribed.contains(number) && c.isOpen()) c.send(event.toString());
            }
        }
    }
}
