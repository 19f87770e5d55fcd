// Stand-in for the LeavePulse API server: in-memory state on 127.0.0.1, prints every request.
package dev.ua.leavepulse.standin.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** Server API and gateway in one; operator endpoints under /operator seed its state. */
@SuppressWarnings("unchecked")
public final class ApiStandIn {
    public record Request(String method, String path, String body) {}

    private record Reply(int status, Object body) {}

    private static final ObjectMapper JSON = new ObjectMapper();
    // Same canonical form as ProofEnvelopeBuilder: sorted map keys, compact.
    private static final ObjectMapper CANONICAL = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    private final String token;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> commands = new ArrayList<>();
    private final Map<String, String> results = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> keys = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> roots = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> projects = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private volatile Map<String, Object> whitelist = Map.of("enabled", false, "scope_type", "server", "entries", List.of());
    private volatile List<Map<String, Object>> team = List.of();
    private HttpServer server;
    private ExecutorService executor;

    /** token: when not null every request needs `Authorization: Bearer <token>`. */
    public ApiStandIn(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        int port = 8790;
        String token = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--token")) token = args[i + 1];
        }
        ApiStandIn api = new ApiStandIn(token);
        api.start(port);
        System.out.println("[api] listening on " + api.baseUrl());
    }

    /** Binds 127.0.0.1:port (0 = any free port). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public List<Request> requests() {
        return List.copyOf(requests);
    }

    /** Queues a gateway command, delivered once by the next GET /commands; returns its id. */
    public String queueCommand(String type, Map<String, Object> payload) {
        String id = String.valueOf(ids.incrementAndGet());
        synchronized (commands) {
            commands.add(Map.of("id", id, "type", type, "payload", payload == null ? Map.of() : payload));
        }
        return id;
    }

    /** Command id -> result body posted by the plug-in. */
    public Map<String, String> commandResults() {
        return Map.copyOf(results);
    }

    public void setWhitelist(Map<String, Object> state) {
        whitelist = new LinkedHashMap<>(state);
    }

    public void setTeam(List<Map<String, Object>> members) {
        team = new ArrayList<>(members);
    }

    /** Seeds GET /servers/{serverId}/root and GET /projects/{projectId}. */
    public void setProject(long serverId, long projectId, String name, List<Map<String, Object>> servers) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> s : servers) {
            Map<String, Object> copy = new LinkedHashMap<>(s);
            copy.putIfAbsent("ip_or_domain", "127.0.0.1");
            copy.putIfAbsent("is_verified", true);
            list.add(copy);
        }
        roots.put(serverId, Map.of("server_id", serverId, "project_id", projectId, "root_server_id", serverId));
        projects.put(projectId, Map.of("id", projectId, "name", name, "servers", list));
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(method, path, body));
        System.out.println("[api] " + method + " " + path + (body.isEmpty() ? "" : " " + body));
        Reply reply;
        try {
            reply = token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))
                    ? new Reply(401, Map.of("title", "Unauthorized")) : route(method, path, body);
        } catch (Exception e) {
            reply = new Reply(400, Map.of("title", "Bad request: " + e));
        }
        byte[] out = JSON.writeValueAsBytes(reply.body());
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Reply route(String method, String path, String raw) throws Exception {
        Map<String, Object> b = raw.isBlank() ? Map.of() : JSON.readValue(raw, LinkedHashMap.class);
        String uuid = str(b, "uuid");
        Reply reply = switch (method + " " + path) {
            case "POST /servers/plugin/ingest" -> ok(Map.of("accepted", ((List<?>) b.getOrDefault("items", List.of())).size()));
            case "POST /servers/plugin/verification/enroll" -> enroll(b);
            case "POST /servers/plugin/verification/proof/submit" -> submit(b);
            case "GET /commands" -> {
                synchronized (commands) { // each queued command is delivered once
                    List<Map<String, Object>> out = new ArrayList<>(commands);
                    commands.clear();
                    yield ok(out);
                }
            }
            case "POST /bridge/events" -> ok(Map.of());
            case "POST /whitelist/state" -> ok(whitelist);
            case "POST /whitelist/add" -> ok(editWhitelist(str(b, "name"), true));
            case "POST /whitelist/remove" -> ok(editWhitelist(str(b, "name"), false));
            case "POST /auth/status" -> ok(Map.of("registered", pins.containsKey(uuid)));
            case "POST /auth/register" -> auth(pins.putIfAbsent(uuid, str(b, "pin")) == null ? null : "already registered");
            case "POST /auth/login" -> auth(checkPin(uuid, str(b, "pin")));
            case "POST /auth/change-pin" -> {
                String error = checkPin(uuid, str(b, "old_pin"));
                if (error == null) pins.put(uuid, str(b, "new_pin"));
                yield auth(error);
            }
            case "POST /team/members" -> ok(Map.of("members", team));
            case "POST /operator/commands" -> ok(Map.of("id", queueCommand(str(b, "type"), (Map<String, Object>) b.get("payload"))));
            case "POST /operator/whitelist" -> {
                setWhitelist(b);
                yield ok(whitelist);
            }
            case "POST /operator/team" -> {
                setTeam((List<Map<String, Object>>) b.getOrDefault("members", List.of()));
                yield ok(Map.of());
            }
            case "POST /operator/projects" -> {
                setProject(((Number) b.get("server_id")).longValue(), ((Number) b.get("project_id")).longValue(), str(b, "name"),
                        (List<Map<String, Object>>) b.getOrDefault("servers", List.of()));
                yield ok(Map.of());
            }
            case "POST /operator/auth" -> {
                pins.put(uuid, str(b, "pin"));
                yield ok(Map.of());
            }
            default -> null;
        };
        if (reply != null) return reply;
        String[] part = path.split("/");
        if (method.equals("POST") && path.matches("/commands/[^/]+/result")) {
            results.put(part[2], raw);
            return ok(Map.of());
        }
        if (method.equals("GET") && path.matches("/servers/\\d+/root")) return found(roots.get(Long.parseLong(part[2])), "Unknown server");
        if (method.equals("GET") && path.matches("/projects/\\d+")) return found(projects.get(Long.parseLong(part[2])), "Unknown project");
        return new Reply(404, Map.of("title", "Not found"));
    }

    /** Stores the public key (base64 X.509) under key_id; answers a new environment id. */
    private Reply enroll(Map<String, Object> b) {
        String key = str(b, "public_key"), keyId = str(b, "key_id");
        if (key == null || key.isBlank()) return detail("public_key is required");
        if (keyId == null || keyId.isBlank()) return detail("key_id is required");
        try {
            keys.put(keyId, KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        } catch (Exception e) {
            return detail("public_key is invalid");
        }
        return ok(Map.of("environment_id", ids.incrementAndGet(), "key_id", keyId));
    }

    /** Verifies the Ed25519 signature over the body minus signature and nulls, keys sorted. */
    private Reply submit(Map<String, Object> b) throws Exception {
        TreeMap<String, Object> signed = new TreeMap<>(b);
        signed.values().removeIf(Objects::isNull);
        Object signature = signed.remove("signature");
        if (!(signature instanceof String sig)) return detail("signature is required");
        PublicKey key = keys.get(String.valueOf(signed.get("key_id")));
        if (key == null) return new Reply(404, Map.of("title", "Unknown key"));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update(CANONICAL.writeValueAsBytes(signed));
        boolean valid;
        try {
            valid = verifier.verify(Base64.getDecoder().decode(sig));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) return new Reply(400, Map.of("error", Map.of("message", "signature mismatch")));
        return ok(Map.of("outcome", "accept_project_possession", "proof_state", "possession_proven",
                "link_status", "active", "scope", "project", "source", "in_game_proof"));
    }

    /** add: the name gets an allowed entry (uuid kept, else null); remove: its entry is dropped. */
    private synchronized Map<String, Object> editWhitelist(String name, boolean add) {
        List<Map<String, Object>> entries = new ArrayList<>();
        Map<String, Object> hit = null;
        for (Object o : (List<?>) whitelist.getOrDefault("entries", List.of())) {
            Map<String, Object> entry = new LinkedHashMap<>((Map<String, Object>) o);
            if (name.equalsIgnoreCase(String.valueOf(entry.get("name")))) hit = entry;
            else entries.add(entry);
        }
        if (add) {
            if (hit == null) {
                hit = new LinkedHashMap<>(Map.of("name", name));
                hit.put("uuid", null);
            }
            hit.put("state", "allowed");
            entries.add(hit);
        }
        Map<String, Object> state = new LinkedHashMap<>(whitelist);
        state.put("entries", entries);
        whitelist = state;
        return state;
    }

    private String checkPin(String uuid, String pin) {
        String stored = uuid == null ? null : pins.get(uuid);
        return stored == null ? "not registered" : stored.equals(pin) ? null : "wrong pin";
    }

    private static Reply auth(String error) {
        return ok(error == null ? Map.of("ok", true) : Map.of("ok", false, "error", error));
    }

    private static Reply found(Object body, String title) {
        return body == null ? new Reply(404, Map.of("title", title)) : ok(body);
    }

    private static Reply detail(String message) {
        return new Reply(422, Map.of("details", Map.of("detail", message)));
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static String str(Map<String, Object> b, String key) {
        Object value = b.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
