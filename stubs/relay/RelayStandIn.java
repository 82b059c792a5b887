/*
 * STAND-IN for the relay server, which is not part of the project and cannot be had. A small in-memory HTTP
 * server (JDK com.sun.net.httpserver, Gson) written only from what network.RelayApiClient sends and reads:
 * health and stats, registration with a token it mints (409 for a known id without its token, then recovery by
 * a challenge the identity's key signs), user search by id or mesh id, contact snapshots (a user who lists B is
 * one of B's incoming contacts), one message queue per recipient with delivered and read receipts routed back to
 * the sender, stories (per-target inbox, 24 h), and gateway upload of mesh packets. Routes both by path
 * (BASE/api/v1/...) and by BASE/relay.php?route=/api/v1/.... Listens on 127.0.0.1 only; nothing outlives it.
 *
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar stubs/relay/RelayStandIn.java 8080
 *
 * Tests start it in-process: RelayStandIn.start(0) (a free port, see port()), then stop().
 */
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

public final class RelayStandIn {
    static final long STORY_TTL_MS = 24L * 60 * 60 * 1000;
    static final long MESSAGE_TTL_MS = 7L * 24 * 60 * 60 * 1000;
    static final long CHALLENGE_TTL_MS = 5L * 60 * 1000;
    /** Header of a mesh packet (MeshPacketCodec): msg id 0-7, sender mesh id 8-15, target mesh id 16-23, ... */
    static final int MESH_HEADER_BYTES = 43;

    /** Current time in epoch ms; a test may move it to see stories expire. */
    public volatile LongSupplier clock = System::currentTimeMillis;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "relay-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new LinkedHashMap<>();

    // State; every map is keyed by id.trim().toUpperCase() (see key()), guarded by this.
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Snapshot> snapshots = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Message>> inboxes = new HashMap<>();
    /** msg id to its sender, kept past delivery so read receipts find their way back. */
    private final Map<String, Sent> senderOf = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> delivered = new HashMap<>();
    private final Map<String, LinkedHashMap<String, JsonObject>> readReceipts = new HashMap<>();
    private final Map<String, Story> stories = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> storyInboxes = new HashMap<>();
    private final Set<String> gatewaySeen = new HashSet<>();

    static final class User {
        String userId, username = "", displayName = "", publicKey = "", meshIdHex = "", avatarB64 = "", token;
    }
    record Challenge(String nonce, long expiresAtMs) {}
    static final class Snapshot {
        final LinkedHashMap<String, JsonObject> contacts = new LinkedHashMap<>();
        final LinkedHashMap<String, JsonObject> groups = new LinkedHashMap<>();
    }
    record Message(String msgId, String senderId, String targetId, String groupId, String kind,
                   String ciphertextB64, String mediaB64, String mediaMime, double createdAtSec) {}
    record Sent(String senderId, long atMs) {}
    record Story(String storyId, String senderId, String ciphertextB64, String mediaB64, String mediaMime,
                 double createdAtSec) {}
    record Request(Map<String, String> query, JsonObject body, String token) {}
    record Reply(int status, JsonObject body) {}
    interface Handler { Reply handle(Request request) throws Exception; }
    record Route(boolean post, Handler handler) {}

    public static void main(String[] args) throws IOException {
        RelayStandIn relay = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Relay stand-in on http://127.0.0.1:" + relay.port()
            + " (the app's relay URL; relay.php?route= works too)");
    }

    /** Starts on 127.0.0.1:port; port 0 takes a free one. */
    public static RelayStandIn start(int port) throws IOException {
        return new RelayStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private RelayStandIn(int port) throws IOException {
        routes.put("/health", new Route(false, this::health));
        routes.put("/api/v1/stats", new Route(false, this::stats));
        routes.put("/api/v1/users/register", new Route(true, this::register));
        routes.put("/api/v1/users/recovery/challenge", new Route(true, this::recoveryChallenge));
        routes.put("/api/v1/users/recovery/complete", new Route(true, this::recoveryComplete));
        routes.put("/api/v1/users/search", new Route(false, this::search));
        routes.put("/api/v1/contacts/push", new Route(true, this::pushContacts));
        routes.put("/api/v1/contacts/pull", new Route(false, this::pullContacts));
        routes.put("/api/v1/messages/send", new Route(true, this::send));
        routes.put("/api/v1/messages/pull", new Route(false, this::pullMessages));
        routes.put("/api/v1/messages/ack", new Route(true, this::ackMessages));
        routes.put("/api/v1/messages/receipts/ack", new Route(true, this::ackDelivered));
        routes.put("/api/v1/messages/read", new Route(true, this::read));
        routes.put("/api/v1/messages/read/ack", new Route(true, this::ackRead));
        routes.put("/api/v1/stories/post", new Route(true, this::postStory));
        routes.put("/api/v1/stories/pull", new Route(false, this::pullStories));
        routes.put("/api/v1/stories/ack", new Route(true, this::ackStory));
        routes.put("/api/v1/mesh/gateway", new Route(true, this::gateway));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
    }

    // ---------- dispatch ----------

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            // relay.php?route=/api/v1/... or a plain path, maybe under a prefix: matched by suffix.
            String path = query.getOrDefault("route", ex.getRequestURI().getPath()).replaceAll("/+$", "");
            Route route = routes.entrySet().stream().filter(e -> path.endsWith(e.getKey()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            if (route == null) {
                reply = error(404, "unknown route " + path);
            } else if (route.post() != post) {
                reply = error(405, "method not allowed");
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement parsed = text.isBlank() ? null : JsonParser.parseString(text);
                JsonObject body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
                String token = ex.getRequestHeaders().getFirst("X-Banua-Token");
                synchronized (this) {
                    sweep();
                    reply = route.handler().handle(new Request(query, body, token == null ? "" : token));
                }
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException e) {
            reply = error(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] bytes = gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Drops stories past 24 h, messages and receipt routes past 7 days, and expired challenges. */
    private void sweep() {
        long now = clock.getAsLong();
        challenges.values().removeIf(c -> c.expiresAtMs() < now);
        inboxes.values().forEach(inbox -> inbox.values().removeIf(m -> m.createdAtSec() * 1000 < now - MESSAGE_TTL_MS));
        senderOf.values().removeIf(s -> s.atMs() < now - MESSAGE_TTL_MS);
        stories.values().removeIf(s -> s.createdAtSec() * 1000 < now - STORY_TTL_MS);
        storyInboxes.values().forEach(inbox -> inbox.retainAll(stories.keySet()));
    }

    // ---------- health, stats ----------

    private Reply health(Request r) {
        JsonObject out = ok();
        out.addProperty("status", "ok");
        out.addProperty("time", clock.getAsLong() / 1000);
        return new Reply(200, out);
    }

    private Reply stats(Request r) {
        JsonObject out = ok();
        out.addProperty("registered_users", users.size());
        out.addProperty("queued_messages", inboxes.values().stream().mapToInt(Map::size).sum());
        return new Reply(200, out);
    }

    // ---------- users ----------

    /** A new id gets a minted token; a known id only with its token, else 409 (the client then recovers). */
    private Reply register(Request r) {
        String userId = str(r.body(), "user_id");
        if (userId.isBlank()) return error(400, "user_id required");
        User user = users.get(key(userId));
        if (user == null) {
            user = new User();
            user.userId = userId;
            user.token = mintToken();
            users.put(key(userId), user);
        } else if (!user.token.equals(r.token())) {
            return error(409, "user_id already registered; recover session");
        }
        user.username = str(r.body(), "username").isBlank() ? userId : str(r.body(), "username");
        user.displayName = str(r.body(), "display_name");
        user.publicKey = str(r.body(), "public_key");
        user.meshIdHex = str(r.body(), "mesh_id_hex");
        if (r.body().has("clear_avatar") && r.body().get("clear_avatar").getAsBoolean()) {
            user.avatarB64 = "";
        } else if (!str(r.body(), "avatar_b64").isBlank()) {
            user.avatarB64 = str(r.body(), "avatar_b64");
        }
        JsonObject out = ok();
        out.addProperty("user_id", user.userId);
        out.addProperty("auth_token", user.token);
        return new Reply(200, out);
    }

    private Reply recoveryChallenge(Request r) {
        String userKey = key(str(r.body(), "user_id"));
        if (!users.containsKey(userKey)) return error(404, "user not found");
        byte[] nonce = new byte[24];
        random.nextBytes(nonce);
        Challenge challenge = new Challenge(Base64.getUrlEncoder().withoutPadding().encodeToString(nonce),
            clock.getAsLong() + CHALLENGE_TTL_MS);
        challenges.put(userKey, challenge);
        JsonObject out = ok();
        out.addProperty("challenge", challenge.nonce());
        return new Reply(200, out);
    }

    /** The challenge must be the one issued (used once) and signed SHA256withECDSA over "userId:challenge". */
    private Reply recoveryComplete(Request r) throws Exception {
        String userId = str(r.body(), "user_id");
        String challenge = str(r.body(), "challenge");
        User user = users.get(key(userId));
        if (user == null) return error(404, "user not found");
        Challenge issued = challenges.remove(key(userId));
        if (issued == null || !issued.nonce().equals(challenge)) return error(403, "challenge invalid or expired");
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(user.publicKey))));
            verifier.update((userId + ":" + challenge).getBytes(StandardCharsets.UTF_8));
            valid = verifier.verify(Base64.getDecoder().decode(str(r.body(), "signature_b64")));
        } catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
            valid = false;
        }
        if (!valid) return error(403, "signature invalid");
        user.token = mintToken();
        JsonObject out = ok();
        out.addProperty("auth_token", user.token);
        return new Reply(200, out);
    }

    /** By user id, then username, then mesh id (all case-insensitive); 404 when none matches. */
    private Reply search(Request r) {
        String q = r.query().getOrDefault("q", "").trim();
        User found = users.get(key(q));
        if (found == null) {
            found = users.values().stream().filter(u -> u.username.equalsIgnoreCase(q)).findFirst()
                .orElseGet(() -> findByMeshId(q));
        }
        if (q.isEmpty() || found == null) return error(404, "user not found");
        JsonObject out = ok();
        out.add("user", profile(found));
        return new Reply(200, out);
    }

    // ---------- contacts ----------

    /** Keeps the owner's snapshot; replace drops what was not pushed, otherwise entries are upserted by id. */
    private Reply pushContacts(Request r) {
        String owner = str(r.body(), "owner_id");
        if (owner.isBlank()) return error(400, "owner_id required");
        Snapshot snapshot = snapshots.computeIfAbsent(key(owner), k -> new Snapshot());
        if (r.body().has("replace") && r.body().get("replace").getAsBoolean()) {
            snapshot.contacts.clear();
            snapshot.groups.clear();
        }
        for (JsonObject c : objects(r.body(), "contacts")) {
            if (!str(c, "contact_id").isBlank()) snapshot.contacts.put(key(str(c, "contact_id")), c);
        }
        for (JsonObject g : objects(r.body(), "groups")) {
            if (!str(g, "group_id").isBlank()) snapshot.groups.put(str(g, "group_id"), g);
        }
        return new Reply(200, ok());
    }

    /**
     * The owner's contacts (with the current profile of those registered), the registered users whose own
     * snapshot lists the owner (incoming_contacts), and the owner's groups.
     */
    private Reply pullContacts(Request r) {
        String ownerKey = key(r.query().getOrDefault("owner_id", ""));
        Snapshot own = snapshots.getOrDefault(ownerKey, new Snapshot());
        JsonArray contacts = new JsonArray();
        for (Map.Entry<String, JsonObject> e : own.contacts.entrySet()) {
            JsonObject c = e.getValue().deepCopy();
            User u = users.get(e.getKey());
            if (u != null) {
                JsonObject p = profile(u);
                for (String field : List.of("username", "display_name", "public_key", "mesh_id_hex")) {
                    c.add(field, p.get(field));
                }
                if (!u.avatarB64.isBlank()) c.addProperty("avatar_b64", u.avatarB64);
            }
            contacts.add(c);
        }
        JsonArray incoming = new JsonArray();
        snapshots.forEach((otherKey, snapshot) -> {
            JsonObject listed = snapshot.contacts.get(ownerKey);
            User other = users.get(otherKey);
            if (otherKey.equals(ownerKey) || listed == null || other == null) return;
            JsonObject c = profile(other);
            c.add("contact_id", c.remove("user_id"));
            c.addProperty("allow_auto_location", false);
            c.addProperty("added_at", listed.has("added_at") ? listed.get("added_at").getAsLong() : 0L);
            incoming.add(c);
        });
        JsonArray groups = new JsonArray();
        own.groups.values().forEach(groups::add);
        JsonObject out = ok();
        out.add("contacts", contacts);
        out.add("incoming_contacts", incoming);
        out.add("groups", groups);
        return new Reply(200, out);
    }

    // ---------- messages ----------

    /** Queues for target_id (known or not); a msg id already queued is kept as it was. */
    private Reply send(Request r) {
        String msgId = str(r.body(), "msg_id");
        String targetId = str(r.body(), "target_id");
        if (msgId.isBlank() || targetId.isBlank()) return error(400, "msg_id and target_id required");
        long now = clock.getAsLong();
        Message message = new Message(msgId, str(r.body(), "sender_id"), targetId, optStr(r.body(), "group_id"),
            str(r.body(), "kind"), str(r.body(), "ciphertext_b64"), optStr(r.body(), "media_b64"),
            optStr(r.body(), "media_mime"), now / 1000.0);
        inboxes.computeIfAbsent(key(targetId), k -> new LinkedHashMap<>()).putIfAbsent(msgId, message);
        senderOf.put(msgId, new Sent(message.senderId(), now));
        return new Reply(200, ok());
    }

    /** The caller's queue (kept until acked), and the delivered and read receipts for what the caller sent. */
    private Reply pullMessages(Request r) {
        String userKey = key(r.query().getOrDefault("user_id", ""));
        JsonArray messages = new JsonArray();
        inboxes.getOrDefault(userKey, new LinkedHashMap<>()).values().forEach(m -> {
            JsonObject o = new JsonObject();
            o.addProperty("msg_id", m.msgId());
            o.addProperty("sender_id", m.senderId());
            o.addProperty("target_id", m.targetId());
            if (m.groupId() != null) o.addProperty("group_id", m.groupId());
            o.addProperty("kind", m.kind());
            o.addProperty("ciphertext_b64", m.ciphertextB64());
            if (m.mediaB64() != null) o.addProperty("media_b64", m.mediaB64());
            if (m.mediaMime() != null) o.addProperty("media_mime", m.mediaMime());
            o.addProperty("created_at", m.createdAtSec());
            messages.add(o);
        });
        JsonArray deliveredIds = new JsonArray();
        delivered.getOrDefault(userKey, new LinkedHashSet<>()).forEach(deliveredIds::add);
        JsonArray receipts = new JsonArray();
        readReceipts.getOrDefault(userKey, new LinkedHashMap<>()).values().forEach(receipts::add);
        JsonObject out = ok();
        out.add("messages", messages);
        out.add("delivered_msg_ids", deliveredIds);
        out.add("read_receipts", receipts);
        return new Reply(200, out);
    }

    /** The recipient's ack empties those from its queue and tells each sender they were delivered. */
    private Reply ackMessages(Request r) {
        LinkedHashMap<String, Message> inbox = inboxes.getOrDefault(key(str(r.body(), "user_id")), new LinkedHashMap<>());
        for (String msgId : strings(r.body(), "msg_ids")) {
            Message m = inbox.remove(msgId);
            if (m != null) delivered.computeIfAbsent(key(m.senderId()), k -> new LinkedHashSet<>()).add(msgId);
        }
        return new Reply(200, ok());
    }

    private Reply ackDelivered(Request r) {
        delivered.getOrDefault(key(str(r.body(), "user_id")), new LinkedHashSet<>()).removeAll(strings(r.body(), "msg_ids"));
        return new Reply(200, ok());
    }

    /** Routes {msg_id, reader_id} to each message's sender; unknown ids are passed over. */
    private Reply read(Request r) {
        String readerId = str(r.body(), "user_id");
        for (String msgId : strings(r.body(), "msg_ids")) {
            Sent sent = senderOf.get(msgId);
            if (sent == null || key(sent.senderId()).equals(key(readerId))) continue;
            JsonObject receipt = new JsonObject();
            receipt.addProperty("msg_id", msgId);
            receipt.addProperty("reader_id", readerId);
            readReceipts.computeIfAbsent(key(sent.senderId()), k -> new LinkedHashMap<>())
                .put(msgId + "|" + key(readerId), receipt);
        }
        return new Reply(200, ok());
    }

    private Reply ackRead(Request r) {
        List<String> ids = strings(r.body(), "msg_ids");
        readReceipts.getOrDefault(key(str(r.body(), "user_id")), new LinkedHashMap<>()).values()
            .removeIf(receipt -> ids.contains(receipt.get("msg_id").getAsString()));
        return new Reply(200, ok());
    }

    // ---------- stories ----------

    /** Stored once per story id and put in each target's story inbox (not the sender's). */
    private Reply postStory(Request r) {
        String storyId = str(r.body(), "story_id");
        String senderId = str(r.body(), "sender_id");
        if (storyId.isBlank() || senderId.isBlank()) return error(400, "story_id and sender_id required");
        if (!stories.containsKey(storyId)) {
            stories.put(storyId, new Story(storyId, senderId, str(r.body(), "ciphertext_b64"),
                optStr(r.body(), "media_b64"), optStr(r.body(), "media_mime"), clock.getAsLong() / 1000.0));
            for (String target : strings(r.body(), "target_ids")) {
                if (!key(target).equals(key(senderId))) {
                    storyInboxes.computeIfAbsent(key(target), k -> new LinkedHashSet<>()).add(storyId);
                }
            }
        }
        return new Reply(200, ok());
    }

    /** The caller's stories younger than 24 h (older ones are swept). */
    private Reply pullStories(Request r) {
        JsonArray list = new JsonArray();
        for (String storyId : storyInboxes.getOrDefault(key(r.query().getOrDefault("user_id", "")), new LinkedHashSet<>())) {
            Story s = stories.get(storyId);
            JsonObject o = new JsonObject();
            o.addProperty("story_id", s.storyId());
            o.addProperty("sender_id", s.senderId());
            o.addProperty("ciphertext_b64", s.ciphertextB64());
            if (s.mediaB64() != null) o.addProperty("media_b64", s.mediaB64());
            if (s.mediaMime() != null) o.addProperty("media_mime", s.mediaMime());
            o.addProperty("created_at", s.createdAtSec());
            list.add(o);
        }
        JsonObject out = ok();
        out.add("stories", list);
        return new Reply(200, out);
    }

    /** Removes the story from the caller's inbox; the story goes once no inbox holds it. */
    private Reply ackStory(Request r) {
        String storyId = str(r.body(), "story_id");
        storyInboxes.getOrDefault(key(str(r.body(), "user_id")), new LinkedHashSet<>()).remove(storyId);
        if (storyInboxes.values().stream().noneMatch(inbox -> inbox.contains(storyId))) stories.remove(storyId);
        return new Reply(200, ok());
    }

    // ---------- mesh gateway ----------

    /**
     * A mesh packet uploaded by an online device: once per packet msg id, it is queued as kind "mesh_relay" for
     * the users whose mesh id is the packet's target. Always 200, as the uploader retries until it gets one.
     */
    private Reply gateway(Request r) {
        byte[] packet;
        try {
            packet = Base64.getDecoder().decode(str(r.body(), "packet_b64"));
        } catch (IllegalArgumentException e) {
            packet = new byte[0];
        }
        if (packet.length >= MESH_HEADER_BYTES && gatewaySeen.add(hex(packet, 0))) {
            String msgIdHex = hex(packet, 0);
            String senderHex = hex(packet, 8);
            String targetHex = hex(packet, 16);
            User sender = findByMeshId(senderHex);
            String senderId = sender != null ? sender.userId : senderHex;
            long now = clock.getAsLong();
            for (User target : users.values()) {
                if (target == sender || !target.meshIdHex.equalsIgnoreCase(targetHex)) continue;
                inboxes.computeIfAbsent(key(target.userId), k -> new LinkedHashMap<>()).putIfAbsent("mesh_" + msgIdHex,
                    new Message("mesh_" + msgIdHex, senderId, target.userId, null, "mesh_relay",
                        str(r.body(), "packet_b64"), null, null, now / 1000.0));
            }
        }
        return new Reply(200, ok());
    }

    // ---------- helpers ----------

    private static String key(String id) {
        return id.trim().toUpperCase(Locale.ROOT);
    }

    private String mintToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private User findByMeshId(String meshIdHex) {
        return users.values().stream().filter(u -> !u.meshIdHex.isBlank() && u.meshIdHex.equalsIgnoreCase(meshIdHex))
            .findFirst().orElse(null);
    }

    /** A user as search and incoming_contacts give it: every field a string, never null. */
    private static JsonObject profile(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.userId);
        o.addProperty("username", u.username);
        o.addProperty("display_name", u.displayName);
        o.addProperty("public_key", u.publicKey);
        o.addProperty("mesh_id_hex", u.meshIdHex);
        o.addProperty("avatar_b64", u.avatarB64);
        return o;
    }

    private static String hex(byte[] bytes, int offset) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + 8; i++) sb.append(String.format("%02x", bytes[i]));
        return sb.toString();
    }

    /** A string field; "" when absent or null. */
    private static String str(JsonObject o, String name) {
        String value = optStr(o, name);
        return value == null ? "" : value;
    }

    private static String optStr(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String name) {
        List<String> out = new ArrayList<>();
        if (o.has(name) && o.get(name).isJsonArray()) o.getAsJsonArray(name).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static List<JsonObject> objects(JsonObject o, String name) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(name) && o.get(name).isJsonArray()) o.getAsJsonArray(name).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        if (rawQuery == null) return out;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o);
    }
}
