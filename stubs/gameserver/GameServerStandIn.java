// Stand-in for the game's matchmaking and solo-journal server, which can't be had here. One HTTPS
// server on 127.0.0.1 (named `localhost` in URIs) with a self-signed certificate made by the JDK's
// keytool; it serves /matchmaking (protocol 3, OnlineMatchmaker) and /solo-journals (protocol 4,
// SoloJournalClient). Settings: standin.port (8443), standin.apikey (standin-key),
// standin.keystore (standin-server.p12, password changeit).
package gameserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The server: HTTPS, the API key and player proofs; the two protocols live in their own classes. */
public final class GameServerStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 8443;
    public static final String DEFAULT_API_KEY = "standin-key";
    private static final String STORE_PASSWORD = "changeit";

    /** A reply: HTTP status, JSON body and a few words for the request log. */
    record Reply(int status, JsonObject body, String outcome) {
        static Reply error(int status, String code) {
            JsonObject body = new JsonObject();
            body.addProperty("error", code);
            return new Reply(status, body, "refused " + status + " " + code);
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final String apiKey;
    /** Each player id is bound to the first proof seen with it. */
    private final Map<String, String> proofByPlayer = new HashMap<>();
    private final Map<String, String> playerByProof = new HashMap<>();
    private final Matchmaking matchmaking = new Matchmaking();
    private final SoloJournals soloJournals = new SoloJournals();
    private volatile boolean maintenance;

    private GameServerStandIn(HttpsServer server, ExecutorService executor, String apiKey) {
        this.server = server;
        this.executor = executor;
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws Exception {
        GameServerStandIn standIn = start(Integer.getInteger("standin.port", DEFAULT_PORT),
                System.getProperty("standin.apikey", DEFAULT_API_KEY));
        System.out.println("Game server stand-in on https://localhost:" + standIn.port()
                + "  matchmaking: " + standIn.matchmakingUri()
                + "  solo journals: " + standIn.soloJournalsUri()
                + "  API key: " + standIn.apiKey + "  (Ctrl+C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        new CountDownLatch(1).await();
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. Makes the keystore first if missing. */
    public static GameServerStandIn start(int port, String apiKey) throws IOException {
        Path keystore = Path.of(System.getProperty("standin.keystore", "standin-server.p12"));
        ensureKeystore(keystore);
        SSLContext tls;
        try (InputStream input = Files.newInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(input, STORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
        } catch (GeneralSecurityException failure) {
            throw new IOException("Cannot load the stand-in keystore " + keystore, failure);
        }
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "game-server-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        GameServerStandIn standIn = new GameServerStandIn(server, executor, apiKey);
        server.createContext("/matchmaking", exchange -> standIn.handle(exchange, false));
        server.createContext("/solo-journals", exchange -> standIn.handle(exchange, true));
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    /** A self-signed certificate for localhost, made once with the JDK's keytool. */
    private static synchronized void ensureKeystore(Path keystore) throws IOException {
        if (Files.exists(keystore)) {
            return;
        }
        Path parent = keystore.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        Process process = new ProcessBuilder(keytool.toString(), "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0 || !Files.exists(keystore)) {
                throw new IOException("keytool failed: " + output.strip());
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while making the keystore", interrupted);
        }
        System.out.println("[stand-in] made certificate " + keystore);
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    public URI matchmakingUri() {
        return URI.create("https://localhost:" + port() + "/matchmaking");
    }

    public URI soloJournalsUri() {
        return URI.create("https://localhost:" + port() + "/solo-journals");
    }

    /** While on, every request is answered 503 `maintenance`, as a server that is down for a while. */
    public void setMaintenance(boolean on) {
        this.maintenance = on;
    }

    /** The player id bound to the proof that opened the run, or null when unknown. */
    public synchronized String ownerOfRun(String runId) {
        String proof = this.soloJournals.proofOf(runId);
        return proof == null ? null : this.playerByProof.get(proof);
    }

    @Override
    public void close() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    private void handle(HttpExchange exchange, boolean solo) throws IOException {
        try (exchange) {
            String action = "?";
            String player = "-";
            Reply reply;
            JsonObject body = null;
            try {
                JsonElement parsed = JsonParser.parseString(new String(
                        exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (RuntimeException ignored) {
            }
            String proof = exchange.getRequestHeaders().getFirst("X-Tetris-Player-Proof");
            if (body != null) {
                action = Json.text(body, "action");
                player = solo ? "-" : Json.text(body, "player_id");
            }
            synchronized (this) {
                if (this.maintenance) {
                    reply = Reply.error(503, "maintenance");
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    reply = Reply.error(405, "method_not_allowed");
                } else if (!this.apiKey.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
                    reply = Reply.error(401, "invalid_api_key");
                } else if (proof == null || proof.isBlank()) {
                    reply = Reply.error(401, "proof_required");
                } else if (body == null) {
                    reply = Reply.error(400, "bad_request");
                } else if (solo) {
                    player = this.playerByProof.getOrDefault(proof, "(proof not bound to a player)");
                    reply = this.soloJournals.handle(action, body, proof);
                } else if (player.isBlank()) {
                    reply = Reply.error(400, "player_id_required");
                } else if (!proof.equals(this.proofByPlayer.computeIfAbsent(player, id -> proof))) {
                    reply = Reply.error(403, "proof_mismatch");
                } else {
                    this.playerByProof.putIfAbsent(proof, player);
                    reply = this.matchmaking.handle(action, body, player);
                }
            }
            reply.body().addProperty("protocol", solo ? SoloJournals.PROTOCOL : Matchmaking.PROTOCOL);
            System.out.println("[stand-in] " + (solo ? "solo " : "match ") + action + "  " + player
                    + "  -> " + reply.outcome());
            byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Small readers over request bodies. */
    static final class Json {
        private Json() {
        }

        static String text(JsonObject json, String key) {
            JsonElement value = json.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        }

        /** A non-negative integer, or -1 when absent or not one. */
        static long count(JsonElement value) {
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || !value.getAsString().matches("[0-9]{1,18}")) {
                return -1L;
            }
            return Long.parseLong(value.getAsString());
        }
    }
}
