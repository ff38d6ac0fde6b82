package net.pritera.tetriscraft.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

class VerifiedGameClientTest {
    private static final Path FILE = Path.of("tetriscraft-verified-identity.json");

    @Test
    void identityIsMadeOnceAndReadBack() throws Exception {
        String id = VerifiedGameClient.playerId();
        String proof = VerifiedGameClient.proof();
        assertTrue(id.matches("[A-Za-z0-9:_-]{1,96}"));
        assertTrue(Files.readString(FILE).contains(proof));
        assertEquals(id, VerifiedGameClient.playerId());
        assertEquals(proof, VerifiedGameClient.proof());
    }

    @Test
    void anIdentityThatCannotBeLoadedOrSavedIsRefused() throws Exception {
        VerifiedGameClient.playerId();
        Path kept = Files.move(FILE, Path.of("identity-kept.json"), StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.writeString(FILE, "{\"schema\":1,\"player_id\":\"bad id\",\"proof\":\"x\"}");
            assertThrows(IllegalStateException.class, VerifiedGameClient::proof);
            // The bad file is kept, not replaced by a new identity.
            assertTrue(Files.readString(FILE).contains("bad id"));
            Files.delete(FILE);
            Files.createDirectories(FILE.resolve("occupied"));
            assertThrows(IllegalStateException.class, VerifiedGameClient::playerId);
        } finally {
            if (Files.isDirectory(FILE)) Files.delete(FILE.resolve("occupied"));
            Files.move(kept, FILE, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
