/*
 * Checks that an identity file which cannot be loaded makes VerifiedGameClient.proof throw and is
 * left on disk, with the real identity file moved aside and restored around the test.
 */
package net.pritera.tetriscraft.online;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

class VerifiedGameClientTest {
    private static final Path FILE = Path.of("tetriscraft-verified-identity.json");

    @Test
    void anIdentityThatCannotBeLoadedIsRefusedAndKept() throws Exception {
        // Makes sure the identity file exists before it is moved.
        VerifiedGameClient.playerId();
        Path kept = Files.move(FILE, Path.of("identity-kept.json"), StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.writeString(FILE, "{\"schema\":1,\"player_id\":\"bad id\",\"proof\":\"x\"}");
            assertThrows(IllegalStateException.class, VerifiedGameClient::proof);
            // The bad file is kept, not replaced by a new identity.
            assertTrue(Files.readString(FILE).contains("bad id"));
        } finally {
            Files.move(kept, FILE, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
