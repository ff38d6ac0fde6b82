/*
 * Exercises LocalPlayerStatistics, which folds reports of rounds into running totals for one
 * player id, saves them to a JSON file per id and tracks what still needs uploading. Rounds are
 * keyed by id: a later report of the same round adds only its growth, a finished round is frozen,
 * and reports of another kind or with invalid fields are dropped. The tests check the saved copy,
 * the snapshot and acknowledge cycle, merging into a profile, and that an unreadable save stays on
 * disk untouched. Each call returns a future that is joined, so later checks see its effect.
 */
package net.pritera.tetriscraft.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LocalPlayerStatisticsTest {
    /** Saves of earlier runs stay in the working directory, so each run takes fresh ids. */
    private static final String RUN = Long.toString(System.nanoTime());

    @Test
    void roundsAreRecordedSavedAndMergedUntilAcknowledged() throws Exception {
        LocalPlayerStatistics statistics = new LocalPlayerStatistics("stats-job-" + RUN);
        // The first report counts 30 s, 12 lines and 1 tetris; the loss report then raises these
        // to 45 s, 20 and 2, so only the growth of 15 s, 8 lines and 1 is added.
        statistics.recordRound("round-1", "solo", 30_000, 12, 1, "").join();
        // A repeated, stale report of the same round adds nothing; the final one adds its growth.
        statistics.recordRound("round-1", "solo", 20_000, 10, 0, "").join();
        statistics.recordRound("round-1", "solo", 45_000, 20, 2, "loss").join();
        // Round-2 adds 10 s and 4 lines in public mode with a win, making 55_000 ms, 24 lines and
        // 2 tetrises in all.
        statistics.recordRound("round-2", "public", 10_000, 4, 0, "win").join();
        // flush waits for the save, so savedCopy reads the file just written.
        statistics.flush().join();

        PlayerProfileData saved = LocalPlayerStatistics.savedCopy("stats-job-" + RUN).join();
        assertEquals(1, saved.stat("solo_games"));
        assertEquals(1, saved.stat("public_games"));
        assertEquals(1, saved.stat("public_wins"));
        assertEquals(55_000, saved.stat("play_time_ms"));
        assertEquals(24, saved.stat("total_lines"));
        assertEquals(2, saved.stat("tetris_total"));

        // Acknowledging the snapshot marks those totals as uploaded; any new round makes a sync
        // needed again.
        assertTrue(statistics.needsSync());
        LocalPlayerStatistics.Snapshot uploaded = statistics.snapshot();
        statistics.acknowledge(uploaded).join();
        assertFalse(statistics.needsSync());
        statistics.recordRound("round-3", "solo", 1_000, 1, 0, "loss").join();
        assertTrue(statistics.needsSync());

        PlayerProfileData empty = PlayerProfileData.empty("stats-job-" + RUN, "Player", null, null);
        // The profile's 100 lines plus the local 24 and round-3's 1 give 125; it has no solo
        // games, so the local 1 + 1 give 2.
        PlayerProfileData profile = new PlayerProfileData("stats-job-" + RUN, "Player", null, null, null,
                Map.of("total_lines", 100L), empty.achievements(), false);
        PlayerProfileData merged = statistics.merge(profile);
        assertEquals(125, merged.stat("total_lines"));
        assertEquals(2, merged.stat("solo_games"));
        // What is merged is marked as published, so merging again adds nothing.
        assertSame(merged, statistics.merge(merged));
        // A profile with another id is returned as the same object, unchanged.
        PlayerProfileData other = PlayerProfileData.empty("other-player", "Other", null, null);
        assertSame(other, statistics.merge(other));
    }

    @Test
    void roundsOfAnotherKindAndForeignSnapshotsAreIgnored() {
        LocalPlayerStatistics statistics = new LocalPlayerStatistics("stats-rules-" + RUN);
        statistics.recordRound("round", "solo", 5_000, 3, 0, "").join();
        // The same round reported again as public is ignored, so lines stay at 3 and no public
        // game is counted.
        statistics.recordRound("round", "public", 9_000, 9, 0, "win").join();
        assertEquals(3, statistics.snapshot().totals().get("total_lines"));
        assertEquals(0, statistics.snapshot().totals().get("public_games"));

        // This snapshot carries this instance's revision and totals but a different id string, so
        // acknowledging it changes nothing.
        statistics.acknowledge(new LocalPlayerStatistics.Snapshot("00000000-0000-0000-0000-000000000000",
                statistics.snapshot().revision(), statistics.snapshot().totals())).join();
        assertTrue(statistics.needsSync());
        // A finished round is frozen.
        statistics.recordRound("round", "solo", 6_000, 4, 0, "loss").join();
        // The first loss report finished the round at 4 lines and one solo game; this later report
        // with 8 lines adds nothing.
        statistics.recordRound("round", "solo", 9_000, 8, 0, "loss").join();
        assertEquals(4, statistics.snapshot().totals().get("total_lines"));
        assertEquals(1, statistics.snapshot().totals().get("solo_games"));
        // Invalid input is refused before it reaches the disk thread.
        statistics.recordRound("round two", "solo", 1, 1, 0, "").join();
        // Each of these reports breaks one rule: a space in the round id, the mode "versus", a
        // negative duration.
        statistics.recordRound("other", "versus", 1, 1, 0, "").join();
        statistics.recordRound("other", "solo", -1, 1, 0, "").join();
        assertEquals(4, statistics.snapshot().totals().get("total_lines"));
    }

    @Test
    void anUnreadableSaveIsNeitherLoadedNorOverwritten() throws Exception {
        // The save path is the hex SHA-256 of the id under tetriscraft-local-statistics, so the
        // test can plant a file the instance will find.
        Path file = Path.of("tetriscraft-local-statistics", HexFormat.of().formatHex(MessageDigest
                .getInstance("SHA-256").digest(("stats-corrupt-" + RUN).getBytes(StandardCharsets.UTF_8))) + ".json");
        Files.createDirectories(file.getParent());
        // A schema the loader does not accept.
        Files.writeString(file, "{\"schema\":2}");
        LocalPlayerStatistics statistics = new LocalPlayerStatistics("stats-corrupt-" + RUN);
        statistics.recordRound("round", "solo", 1_000, 2, 0, "loss").join();
        // After a round and a flush, the file still holds the planted text, the totals live only
        // in memory, and savedCopy reports zero lines.
        statistics.flush().join();
        assertEquals("{\"schema\":2}", Files.readString(file));
        assertEquals(2, statistics.snapshot().totals().get("total_lines"));
        assertEquals(0, LocalPlayerStatistics.savedCopy("stats-corrupt-" + RUN).join().stat("total_lines"));
    }
}
