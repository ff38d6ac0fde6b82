/*
 * Supplies this installation's player id and a random proof, kept in a JSON file in the working
 * directory and created on first use. Both public accessors are synchronized and go through
 * identity(), which has no cache and checks the file on every call. A missing file leads to a new
 * UUID-based id and 32 random bytes, written through a temporary file and an atomic move. An
 * existing file is parsed and validated by read(). Any read, parse or validation failure surfaces
 * as IllegalStateException rather than a fresh identity.
 */
package net.pritera.tetriscraft.online;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

/**
 * The verified identity both online clients send: a player id and the secret proof that binds it.
 * It is made once and kept in one file beside the mod's other files.
 */
public final class VerifiedGameClient {
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path IDENTITY_FILE = Path.of("tetriscraft-verified-identity.json");
    /**
     * Ids of 1 to 96 letters, digits, colons, underscores or hyphens, such as the generated
     * "player:" followed by a UUID.
     */
    private static final String ID_PATTERN = "[A-Za-z0-9:_-]{1,96}";
    /**
     * Exactly 43 base64url characters, the unpadded length of the 32 random bytes made below:
     * ceil(32 * 4 / 3) = 43.
     */
    private static final String PROOF_PATTERN = "[A-Za-z0-9_-]{43}";
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Identity(String playerId, String proof) {}

    private VerifiedGameClient() {}

    /**
     * Each call reads or creates the identity anew; synchronized keeps two threads in this JVM
     * from creating the file at once.
     */
    public static synchronized String playerId() {
        return identity().playerId();
    }

    public static synchronized String proof() {
        return identity().proof();
    }

    /**
     * Reads the saved identity, or makes and saves a new one when there is no file. A file that
     * exists but can't be read is never replaced.
     */
    private static Identity identity() {
        // Any existing file is read, valid or not; only a missing file leads to a new identity.
        if (Files.exists(IDENTITY_FILE)) return read();
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        Identity created = new Identity("player:" + UUID.randomUUID(),
                Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.addProperty("player_id", created.playerId());
        root.addProperty("proof", created.proof());
        Path temporary = null;
        try {
            // Made absolute so that getParent() gives a folder even for this bare file name; the
            // temporary file goes there so the move stays within one file system.
            Path destination = IDENTITY_FILE.toAbsolutePath();
            temporary = Files.createTempFile(destination.getParent(), "tetriscraft-identity-", ".tmp");
            Files.writeString(temporary, root.toString(), StandardCharsets.UTF_8);
            // The atomic move means a reader sees either no file or the complete JSON, never a
            // partly written one.
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            return created;
        } catch (IOException | RuntimeException failure) {
            // Any I/O or runtime failure becomes an IllegalStateException, and no identity is
            // returned.
            throw new IllegalStateException("Verified identity could not be saved", failure);
        } finally {
            // After a successful move the temporary path is gone, so this only removes a leftover
            // from a failed write; errors here are ignored so they don't replace the result or the
            // first failure.
            if (temporary != null) try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    private static Identity read() {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(Files.readString(IDENTITY_FILE, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Verified identity could not be loaded", failure);
        }
        // A root that is not an object is treated as empty, so it fails the checks below with the
        // same invalid-file error.
        JsonObject root = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        JsonElement schema = root.get("schema");
        String playerId = text(root.get("player_id"));
        String proof = text(root.get("proof"));
        // schema must read as "1", so both 1 and "1" pass but 1.0 does not; both strings must also
        // match their patterns.
        if (schema == null || !schema.isJsonPrimitive() || !"1".equals(schema.getAsString())
                || playerId == null || !playerId.matches(ID_PATTERN)
                || proof == null || !proof.matches(PROOF_PATTERN)) {
            throw new IllegalStateException("Verified identity file is invalid");
        }
        return new Identity(playerId, proof);
    }

    private static String text(JsonElement value) {
        // Returns null for a missing key, JSON null, an object, an array, a number or a boolean,
        // e.g. "player_id": 5.
        return value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                ? null : value.getAsString();
    }
}
