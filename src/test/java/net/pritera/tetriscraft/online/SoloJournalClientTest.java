/*
 * Exercises SoloJournalClient against a GameServerStandIn: runs are begun, given inputs,
 * checkpointed to bytes, resumed, finished and judged by the server. Results and statuses arrive
 * on client callbacks, which each Game turns into queues a test can wait on. Every run id a test
 * begins is kept so its journal files, pending or quarantined, can be deleted afterwards. The last
 * test writes checkpoint bytes by hand to check that readCheckpoint refuses values past its
 * limits.
 */
package net.pritera.tetriscraft.online;

import com.google.gson.JsonParser;
import gameserver.GameServerStandIn;
import net.pritera.tetriscraft.online.SoloJournalClient.Checkpoint;
import net.pritera.tetriscraft.online.SoloJournalClient.Input;
import net.pritera.tetriscraft.online.SoloJournalClient.Result;
import net.pritera.tetriscraft.online.SoloJournalClient.Run;
import net.pritera.tetriscraft.online.SoloJournalClient.Status;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static net.pritera.tetriscraft.online.OnlineMatchmakerTest.KEY;
import static net.pritera.tetriscraft.online.OnlineMatchmakerTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoloJournalClientTest {
    /**
     * Directory, relative to the working directory, where the tests expect pending journals as
     * <run id>.json and rejected ones as <run id>.json.invalid.
     */
    private static final Path JOURNALS = Path.of("tetriscraft-solo-journals");
    private GameServerStandIn server;
    /**
     * Every client a test opens, closed in cleanUp even when an assertion fails first.
     */
    private final List<SoloJournalClient> opened = new ArrayList<>();
    /**
     * Ids from Game.begin; a resumed run keeps its original id, so its journals are covered too.
     */
    private final List<String> runIds = new ArrayList<>();

    @AfterEach
    void cleanUp() throws IOException {
        this.opened.forEach(SoloJournalClient::close);
        if (this.server != null) {
            this.server.close();
        }
        // Deletes both the pending and the quarantined journal; deleteIfExists ignores runs that
        // never wrote one.
        for (String id : this.runIds) {
            Files.deleteIfExists(JOURNALS.resolve(id + ".json"));
            Files.deleteIfExists(JOURNALS.resolve(id + ".json.invalid"));
        }
    }

    /** One game's solo client, with what it hears. */
    private final class Game {
        final BlockingQueue<Result> results = new LinkedBlockingQueue<>();
        final BlockingQueue<Status> statuses = new LinkedBlockingQueue<>();
        final SoloJournalClient client;

        Game(String key) {
            // The callbacks push into unbounded queues, so a result or status that arrives before
            // the test waits for it is not lost.
            this.client = new SoloJournalClient(server.soloJournalsUri(), key, this.results::add,
                    this.statuses::add);
            opened.add(this.client);
        }

        Run begin(String mode) {
            // Player name and the 42L are the same for every run; the id is recorded for cleanUp.
            Run run = this.client.beginRun(mode, "Tester", 42L);
            runIds.add(run.requestId());
            return run;
        }

        Result result(Run run) throws InterruptedException {
            // Skips results for other runs until one with this run's id arrives.
            return await(this.results, result -> result.runId().equals(run.requestId()));
        }

        void status(Run run, String code) throws InterruptedException {
            // Matches on both run id and code, so earlier statuses of the same run are passed
            // over.
            await(this.statuses, status -> status.equals(new Status(run.requestId(), code)));
        }
    }

    @Test
    void runsAreResumedAcceptedSentAfterARestartAndQuarantinedWhenRejected() throws Exception {
        this.server = GameServerStandIn.start(0, KEY);
        Game first = new Game(KEY);
        Run run = first.begin("lines");
        first.client.record(run, "left", 5);
        first.client.record(run, "hard", 20);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The checkpoint is taken at tick 30, after inputs at 5 and 20, and serialised before the
        // client closes, so the second Game has only the saved bytes.
        SoloJournalClient.writeCheckpoint(new DataOutputStream(saved), first.client.checkpoint(run, 30));
        first.client.close();

        // The game comes back: the checkpoint read back resumes the run, which is then accepted.
        Game second = new Game(KEY);
        Checkpoint checkpoint = SoloJournalClient.readCheckpoint(
                new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        // Only inputs recorded before the checkpoint come back, as (tick, name) pairs in recording
        // order.
        assertEquals(List.of(new Input(5, "left"), new Input(20, "hard")), checkpoint.inputs());
        Run resumed = second.client.resumeRun(checkpoint);
        second.client.record(resumed, "cw", 40);
        second.client.finish(resumed, 6_000);
        Result accepted = second.result(resumed);
        assertEquals(run.requestId(), accepted.runId());
        assertTrue(accepted.accepted());
        // The test expects elapsedMs to be ten times the value passed to finish: 6,000 gives
        // 60,000 here and 100 gives 1,000 below.
        assertEquals(60_000, accepted.elapsedMs());
        // An accepted run's pending journal is removed.
        assertFalse(Files.exists(JOURNALS.resolve(run.requestId() + ".json")));

        // The same run played again from the old checkpoint is refused, and its journal kept aside.
        Run replay = second.client.resumeRun(checkpoint);
        // The server refuses a second submission of the same run id, and the journal is renamed
        // with .invalid instead of deleted.
        second.client.finish(replay, 7_000);
        assertEquals("run_already_submitted", second.result(replay).errorCode());
        Path quarantined = JOURNALS.resolve(run.requestId() + ".json.invalid");
        // The quarantined journal holds only the two inputs from the checkpoint, at ticks 5 and
        // 20, each with its command stored as a number; the replay added nothing.
        assertEquals("[[5,0],[20,3]]", JsonParser.parseString(Files.readString(quarantined))
                .getAsJsonObject().get("commands").toString());
        // After the rejection this client no longer resumes the checkpoint.
        assertThrows(IllegalStateException.class, () -> second.client.resumeRun(checkpoint));

        // A journal finished while the server turned the client away is sent by the next start.
        Game turnedAway = new Game("wrong-key");
        Run late = turnedAway.begin("standard");
        turnedAway.client.finish(late, 100);
        assertTrue(Files.exists(JOURNALS.resolve(late.requestId() + ".json")));
        turnedAway.client.close();
        // The new client sends the left-over journal on its own, with no call naming the run; the
        // result is matched by id.
        Game restarted = new Game(KEY);
        assertEquals(1_000, restarted.result(late).elapsedMs());
        assertFalse(Files.exists(JOURNALS.resolve(late.requestId() + ".json")));
    }

    @Test
    void serverErrorsAreRetriedUntilTheJournalIsAccepted() throws Exception {
        this.server = GameServerStandIn.start(0, KEY);
        Game game = new Game(KEY);
        Run run = game.begin("garbage");
        // QUEUED is reported once the run begins, before any finish.
        game.status(run, "QUEUED");
        this.server.setMaintenance(true);
        game.client.finish(run, 250);
        // During maintenance the submission fails, the status becomes OFFLINE and the journal
        // stays on disk.
        game.status(run, "OFFLINE");
        assertTrue(Files.exists(JOURNALS.resolve(run.requestId() + ".json")));
        this.server.setMaintenance(false);
        // No further call is made: the client retries by itself and is accepted once maintenance
        // ends.
        assertTrue(game.result(run).accepted());
    }

    @Test
    void bothClientsSendTheOneVerifiedIdentity() throws Exception {
        this.server = GameServerStandIn.start(0, KEY);
        BlockingQueue<OnlineMatchmaker.Snapshot> snapshots = new LinkedBlockingQueue<>();
        try (OnlineMatchmaker matchmaker = new OnlineMatchmaker(this.server.matchmakingUri(), KEY,
                snapshots::add, room -> { }, error -> { })) {
            // The join binds the player id to its proof on the server; the solo client sends the
            // proof alone, so the server finds the run's owner through it.
            matchmaker.join("caller-id-is-ignored", "Tester", OnlineMatchmaker.Mode.STANDARD);
            await(snapshots, OnlineMatchmaker.Snapshot::isWaiting);
            Game game = new Game(KEY);
            Run run = game.begin("standard");
            game.status(run, "QUEUED");
            // The owner is the locally stored identity's player id, not the id passed to join.
            assertEquals(VerifiedGameClient.playerId(), this.server.ownerOfRun(run.requestId()));
            game.client.abandon(run);
        }
    }

    /**
     * Lets a lambda that throws IOException write raw fields for bytes().
     */
    private interface Writer {
        void write(DataOutputStream output) throws IOException;
    }

    private static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static Checkpoint read(byte[] bytes) throws IOException {
        return SoloJournalClient.readCheckpoint(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    void checkpointFormatKeepsItsLimits() throws IOException {
        String id = UUID.randomUUID().toString();
        // Values at the edge of the format: a 96-character player id, a 32-character name and
        // inputs at tick 0 and at the 4,320,000 given before them; all must round-trip unchanged.
        Checkpoint widest = new Checkpoint(id, "player:" + "x".repeat(89), "standard", "N".repeat(32),
                0xFFFF_FFFFL, 4_320_000L, List.of(new Input(0, "left"), new Input(4_320_000L, "resume")));
        byte[] valid = bytes(output -> SoloJournalClient.writeCheckpoint(output, widest));
        assertEquals(widest, read(valid));
        // A null checkpoint is written in a form that reads back as null.
        assertNull(read(bytes(output -> SoloJournalClient.writeCheckpoint(output, null))));

        // Writes the fields in a valid checkpoint's order up to the mode, so each broken case
        // differs only in what follows.
        Writer header = output -> {
            output.writeBoolean(true);
            output.writeInt(SoloJournalClient.PROTOCOL);
            output.writeInt(SoloJournalClient.RULES);
            output.writeUTF(id);
            output.writeUTF("player:x");
            output.writeUTF("standard");
        };
        byte[] longName = bytes(output -> {
            header.write(output);
            // One character past the 32 that round-trip above.
            output.writeUTF("N".repeat(33));
        });
        byte[] tooManyInputs = bytes(output -> {
            header.write(output);
            output.writeUTF("Name");
            output.writeLong(1L);
            output.writeLong(10L);
            // Declares 100,001 inputs but writes no input data.
            output.writeInt(100_001);
        });
        byte[] oldVersion = valid.clone();
        // Byte 4 is the last byte of the protocol int that follows the one-byte flag, so this
        // rewrites the version.
        oldVersion[4] = 3;
        // The last two bytes lie in the final input's encoding; changing either must make the read
        // fail.
        byte[] unknownKind = valid.clone();
        unknownKind[valid.length - 1] = 9;
        byte[] inputAfterTick = valid.clone();
        inputAfterTick[valid.length - 2] = 0x7f;
        for (byte[] broken : List.of(longName, tooManyInputs, oldVersion, unknownKind, inputAfterTick)) {
            // Each corruption must fail with IOException rather than yield a checkpoint.
            assertThrows(IOException.class, () -> read(broken));
        }
    }
}
