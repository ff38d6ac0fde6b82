/*
 * Integration tests that drive real OnlineMatchmaker clients against a local game server, started
 * fresh for each test with a shared key. Each Player wraps one matchmaker and collects its
 * snapshot, private-room and error callbacks in queues. await polls these queues with a
 * five-second deadline and a filter. opened tracks every matchmaker so teardown can close them
 * before the server stops. Distinct players are made by otherPlayer, which briefly rewrites the
 * identity file, and the tests cover matching, round advancement and staleness, requeueing,
 * private room capacity, snapshot lifecycles, maintenance errors and a refused key.
 */
package net.pritera.tetriscraft.online;

import gameserver.GameServerStandIn;
import net.pritera.tetriscraft.online.OnlineMatchmaker.Mode;
import net.pritera.tetriscraft.online.OnlineMatchmaker.PrivateSnapshot;
import net.pritera.tetriscraft.online.OnlineMatchmaker.Snapshot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class OnlineMatchmakerTest {
    /**
     * The shared secret given to the server; a player made with another key is refused in the last
     * test.
     */
    static final String KEY = "test-key";
    private GameServerStandIn server;
    /**
     * Every matchmaker made by a Player, so teardown can close them before stopping the server.
     */
    private final List<OnlineMatchmaker> opened = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Before any client: the server makes the keystore the clients' JVM trusts.
        this.server = GameServerStandIn.start(0, KEY);
    }

    @AfterEach
    void stopServer() {
        // Clients are closed first, so none is still talking to the server while it shuts down.
        this.opened.forEach(OnlineMatchmaker::close);
        this.server.close();
    }

    /** The first item the callback queue receives that fits, within 5 seconds. */
    static <T> T await(BlockingQueue<T> queue, Predicate<T> wanted) throws InterruptedException {
        // One deadline covers the whole wait: items that don't fit are dropped, and each poll
        // waits only for the time still left.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        for (long left; (left = deadline - System.nanoTime()) > 0; ) {
            T item = queue.poll(left, TimeUnit.NANOSECONDS);
            if (item != null && wanted.test(item)) {
                return item;
            }
        }
        // fail throws, so this return only satisfies the generic return type.
        return fail("nothing fitting arrived in time");
    }

    /** One game's matchmaker, with what it hears. */
    private final class Player {
        /**
         * Callbacks add to unbounded queues, so nothing they deliver is lost between waits.
         */
        final BlockingQueue<Snapshot> snapshots = new LinkedBlockingQueue<>();
        final BlockingQueue<PrivateSnapshot> rooms = new LinkedBlockingQueue<>();
        final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        final OnlineMatchmaker matchmaker;

        Player(String key) {
            this.matchmaker = new OnlineMatchmaker(server.matchmakingUri(), key,
                    this.snapshots::add, this.rooms::add, this.errors::add);
            opened.add(this.matchmaker);
        }

        Snapshot next(Predicate<Snapshot> wanted) throws InterruptedException {
            // Snapshots from an earlier lifecycle are skipped, so a late callback from a previous
            // join can't satisfy the wait.
            return await(this.snapshots, snapshot -> this.matchmaker.isCurrentSnapshot(snapshot)
                    && wanted.test(snapshot));
        }
    }

    /**
     * Another player's game: the matchmaker reads its identity when made, so it is made while the
     * identity file briefly holds another player's id and proof; then the file is put back.
     */
    private Player otherPlayer(String playerId) throws Exception {
        // Makes sure the own identity file exists before its bytes are saved; in a fresh working
        // directory readAllBytes would otherwise fail.
        VerifiedGameClient.playerId();
        Path file = Path.of("tetriscraft-verified-identity.json");
        byte[] own = Files.readAllBytes(file);
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        // A schema 1 file with a 32-byte base64url proof, which passes read()'s checks as long as
        // the id fits its pattern, as "player:bob" does.
        Files.writeString(file, "{\"schema\":1,\"player_id\":\"" + playerId + "\",\"proof\":\""
                + Base64.getUrlEncoder().withoutPadding().encodeToString(secret) + "\"}");
        try {
            return new Player(KEY);
        } finally {
            // Put back even if construction throws, so later players and tests read the own
            // identity.
            Files.write(file, own);
        }
    }

    @Test
    void playersAreMatchedMovedOnRequeuedAndSeatedInPrivateRooms() throws Exception {
        Player alice = new Player(KEY);
        Player bob = otherPlayer("player:bob");
        Player carol = otherPlayer("player:carol");

        alice.matchmaker.join("ignored", "Alice", Mode.GARBAGE);
        Snapshot waiting = alice.next(Snapshot::isWaiting);
        // A lone player waits as number 1 in the queue.
        assertEquals("WAITING FOR OPPONENT. QUEUE #1", waiting.queueMessage());
        bob.matchmaker.join("ignored", "Bob", Mode.GARBAGE);
        Snapshot bobs = bob.next(Snapshot::isMatchReady);
        // Bob's join completes the match; Alice refreshes so she hears of it without waiting.
        alice.matchmaker.refreshNow();
        Snapshot alices = alice.next(Snapshot::isMatchReady);
        // Both sides must see the same match and room, starting at round revision 1.
        assertEquals(bobs.matchId(), alices.matchId());
        assertEquals(bobs.realtimeRoom(), alices.realtimeRoom());
        assertEquals(Mode.GARBAGE, alices.mode());
        assertEquals(1, alices.roundRevision());

        // The first request for round 1 moves the match on; the opponent's repeat gets the same round.
        String matchId = alices.matchId();
        assertTrue(alice.matchmaker.nextRound(matchId, 1));
        Snapshot round2 = alice.next(Snapshot::isRematchReady);
        assertTrue(bob.matchmaker.nextRound(matchId, 1));
        Snapshot repeat = bob.next(Snapshot::isRematchReady);
        assertEquals(2, round2.roundRevision());
        assertEquals(round2.roundSeed(), repeat.roundSeed());
        // Alice moves the match on to round 3, so Bob's later request for round 1 is stale.
        assertTrue(alice.matchmaker.nextRound(matchId, 2));
        assertEquals(3, alice.next(Snapshot::isRematchReady).roundRevision());
        // Its return value is not checked; only the error that follows is.
        bob.matchmaker.nextRound(matchId, 1);
        assertTrue(await(bob.errors, error -> true).startsWith("next_round_stale"));

        assertTrue(alice.matchmaker.requeue(matchId));
        assertTrue(alice.next(Snapshot::isWaiting).isRequeueResponse());
        assertTrue(bob.matchmaker.requeue(matchId));
        // After both requeue, Bob is matched again under a match id different from the first.
        assertNotEquals(matchId, bob.next(Snapshot::isMatchReady).matchId());

        alice.matchmaker.reservePrivateRoom("ignored", "Alice", "den", 2, Mode.STANDARD);
        PrivateSnapshot made = await(alice.rooms, PrivateSnapshot::isReady);
        // The code typed in lower case comes back in upper case, with the requested capacity of 2.
        assertEquals("DEN", made.roomCode());
        assertEquals(2, made.roomCapacity());
        // Joiners pass capacity 0 and the room keeps its 2 seats, so Carol as the third player is
        // turned away.
        bob.matchmaker.reservePrivateRoom("ignored", "Bob", "DEN", 0, Mode.STANDARD);
        assertTrue(await(bob.rooms, PrivateSnapshot::isReady).roomCode().equals("DEN"));
        carol.matchmaker.reservePrivateRoom("ignored", "Carol", "DEN", 0, Mode.STANDARD);
        assertEquals("ROOM IS FULL", await(carol.rooms, room -> true).statusMessage());

        // Alice's leave frees her seat, which Carol then takes.
        alice.matchmaker.leave();
        // Waits for the first room snapshot that is no longer ready.
        assertFalse(await(alice.rooms, room -> !room.isReady()).isReady());
        carol.matchmaker.reservePrivateRoom("ignored", "Carol", "DEN", 0, Mode.STANDARD);
        // Carol retries and this time gets a seat.
        await(carol.rooms, PrivateSnapshot::isReady);
    }

    @Test
    void snapshotsGoStaleWhenANewLifecycleBegins() throws Exception {
        Player alice = new Player(KEY);
        alice.matchmaker.join("ignored", "Alice", Mode.STANDARD);
        Snapshot standard = alice.next(Snapshot::isWaiting);
        alice.matchmaker.join("ignored", "Alice", Mode.FORTY_LINES);
        // A new join makes the old snapshot stale at once, before any new callback arrives.
        assertFalse(alice.matchmaker.isCurrentSnapshot(standard));
        Snapshot lines = alice.next(snapshot -> snapshot.mode() == Mode.FORTY_LINES);

        alice.matchmaker.reservePrivateRoom("ignored", "Alice", "solo", 2, Mode.STANDARD);
        // Reserving a private room likewise ends the queue lifecycle.
        assertFalse(alice.matchmaker.isCurrentSnapshot(lines));
        PrivateSnapshot room = await(alice.rooms, PrivateSnapshot::isReady);
        assertTrue(alice.matchmaker.isCurrentPrivateSnapshot(room));
        alice.matchmaker.close();
        // Closing ends the private lifecycle as well.
        assertFalse(alice.matchmaker.isCurrentPrivateSnapshot(room));
    }

    @Test
    void serverErrorsKeepTheSessionButARefusedKeyEndsIt() throws Exception {
        Player alice = new Player(KEY);
        Player bob = otherPlayer("player:bob");
        alice.matchmaker.join("ignored", "Alice", Mode.STANDARD);
        Snapshot queued = alice.next(Snapshot::isWaiting);
        // A blank room code or match id is refused before the queued session changes.
        assertThrows(IllegalArgumentException.class,
                () -> alice.matchmaker.reservePrivateRoom("ignored", "Alice", " ", 2, Mode.STANDARD));
        assertThrows(IllegalArgumentException.class, () -> alice.matchmaker.requeue(""));
        // Both refusals throw synchronously and leave the queued snapshot current.
        assertTrue(alice.matchmaker.isCurrentSnapshot(queued));

        // A requeue the server could not take is sent again once it is back, not a heartbeat of the old match.
        bob.matchmaker.join("ignored", "Bob", Mode.STANDARD);
        String matchId = bob.next(Snapshot::isMatchReady).matchId();
        // During maintenance the requeue call still returns true, but the server answers with 503.
        this.server.setMaintenance(true);
        assertTrue(alice.matchmaker.requeue(matchId));
        assertEquals("Verified matchmaking unavailable (HTTP 503)", await(alice.errors, error -> true));
        this.server.setMaintenance(false);
        alice.matchmaker.refreshNow();
        // The very first snapshot after the refresh must be the requeue response.
        assertTrue(alice.next(snapshot -> true).isRequeueResponse());

        // A client whose key the server doesn't accept gets an authorization error on join.
        Player intruder = new Player("wrong-key");
        intruder.matchmaker.join("ignored", "Intruder", Mode.STANDARD);
        assertEquals("Verified matchmaking authorization failed", await(intruder.errors, error -> true));
        intruder.matchmaker.refreshNow();
        // No further error within 500 ms of a refresh shows that the session stopped rather than
        // retrying.
        assertNull(intruder.errors.poll(500, TimeUnit.MILLISECONDS));
    }
}
