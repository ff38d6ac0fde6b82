/*
 * Keeps per-player Tetris progress on local disk until it is folded into a profile's statistics.
 * Every instance for the same player id shares one State from a static registry, and all loading,
 * mutation and file writing run in submission order on one daemon disk thread, with the State
 * monitor guarding its maps between that thread and callers. Rounds are tracked by key, so
 * repeated reports of one round add only their growth since the last report; any change to totals
 * raises a revision. acknowledge records what an upload covered, and merge adds totals not yet
 * published by this source into a profile.
 */
package net.pritera.tetriscraft.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Validated local progress which becomes statistics only after account merge. */
public final class LocalPlayerStatistics implements AutoCloseable {
    /**
     * Bounds both the file read and the JSON written: 512 * 1024 = 524288 bytes.
     */
    private static final int FILE_LIMIT = 512 * 1024;
    /**
     * Maximum number of remembered rounds; rememberRound evicts beyond it.
     */
    private static final int ROUND_LIMIT = 1024;
    /**
     * Ceiling for every counter and revision; boundedAdd saturates at it, and values read from
     * disk above it are rejected.
     */
    private static final long COUNTER_LIMIT = 9_000_000_000_000_000L;
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path DIRECTORY = Path.of("tetriscraft-local-statistics");
    /**
     * Profile stat keys of the form prefix + sourceId + ":" + counter hold the total this source
     * has already published.
     */
    private static final String SOURCE_PREFIX = "offline_source:";
    /**
     * The fixed counter set; only these keys are loaded, snapshotted, acknowledged and merged.
     */
    private static final List<String> COUNTERS = List.of(
        "solo_games",
        "play_time_ms",
        "total_lines",
        "tetris_total",
        "public_games",
        "public_wins",
        "public_losses",
        "public_draws");
    /**
     * A single worker runs tasks strictly in submission order, which guarantees the initial load
     * finishes before any queued record or acknowledge task. Daemon, so it never keeps the JVM
     * alive.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TetrisCraft local statistics");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by its own monitor; entries are never removed, so a later instance for the same id
     * reuses the state already loaded or loading.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();

    /**
     * Values are cumulative for the round; finished becomes true once a result has been recorded.
     */
    private record RoundProgress(String kind, long elapsedMs, long lines, long tetrises, boolean finished) {}

    private static final class State {
        final String playerId;
        final Path file;
        /**
         * Only positive counters are stored; a missing key means zero.
         */
        final Map<String, Long> totals = new LinkedHashMap<>();
        /**
         * Highest amounts confirmed uploaded per counter, each kept no larger than the matching
         * total.
         */
        final Map<String, Long> syncedTotals = new LinkedHashMap<>();
        final Map<String, RoundProgress> rounds = new LinkedHashMap<>();
        /**
         * Random for new state and replaced by the saved one in read; it ties the published
         * markers in a profile to this particular disk copy.
         */
        String sourceId = UUID.randomUUID().toString();
        /**
         * Raised by one whenever totals change; syncedRevision is the highest acknowledged
         * revision and never exceeds it.
         */
        long revision;
        long syncedRevision;
        /**
         * Cleared when an existing save cannot be read, so write never overwrites it.
         */
        boolean writable = true;

        State(String playerId) {
            this.playerId = playerId;
            // File name is the 64-character SHA-256 hex of the id plus ".json".
            this.file = DIRECTORY.resolve(identityHash(playerId) + ".json");
        }
    }

    private final State state;
    private final CompletableFuture<Void> diskReady = new CompletableFuture<>();
    private boolean closed;

    public LocalPlayerStatistics(String playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Same id pattern as savedCopy; ids of up to 96 chars from letters, digits, ':', '_' and
        // '-'.
        if (!playerId.matches("[A-Za-z0-9:_-]{1,96}"))
            throw new IllegalArgumentException("Invalid local statistics identity");
        synchronized (STATES) {
            State existing = STATES.get(playerId);
            if (existing == null) {
                existing = new State(playerId);
                STATES.put(playerId, existing);
                State created = existing;
                // Load, then write: when no file existed this persists the fresh random sourceId;
                // when loading failed, writable is false and the write does nothing.
                DISK.execute(() -> {
                    if (!read(created)) created.writable = false;
                    write(created);
                });
            }
            this.state = existing;
            // Queued after any earlier disk task, including the load above, so diskReady completes
            // only once the state has been loaded.
            DISK.execute(() -> diskReady.complete(null));
        }
    }

    public String playerId() { return state.playerId; }

    public CompletableFuture<Void> ready() {
        // A dependent future, so completing the returned future does not complete diskReady
        // itself.
        return diskReady.thenApply(ignored -> null);
    }

    /**
     * Waits until every deferred recordRoundAfterReady task has run, then queues an empty task, so
     * the result completes after all earlier disk work, writes included.
     */
    public synchronized CompletableFuture<Void> flush() {
        return acceptedDeferred.thenCompose(ignored -> enqueue(() -> {}));
    }

    /**
     * Immutable copy of totals used as an upload payload and later passed back to acknowledge.
     */
    public record Snapshot(String sourceId, long revision, Map<String, Long> totals) {
        public Snapshot {
            sourceId = Objects.requireNonNull(sourceId, "sourceId");
            totals = Map.copyOf(totals);
        }
    }

    public Snapshot snapshot() {
        synchronized (state) {
            Map<String, Long> totals = new LinkedHashMap<>();
            // Always contains all eight counters, zero-filled, which acknowledge relies on to mark
            // a revision synced.
            for (String key : COUNTERS) totals.put(key, state.totals.getOrDefault(key, 0L));
            return new Snapshot(state.sourceId, state.revision, totals);
        }
    }

    public boolean needsSync() {
        synchronized (state) {
            return state.revision > state.syncedRevision;
        }
    }

    public boolean hasProgress() {
        synchronized (state) {
            return state.totals.values().stream().anyMatch(value -> value > 0);
        }
    }

    /**
     * Reads in-memory state only; tasks still queued on the disk thread are not reflected.
     */
    public long roundElapsedMs(String key) {
        synchronized (state) {
            RoundProgress previous = state.rounds.get(key);
            return previous == null ? 0 : previous.elapsedMs();
        }
    }

    public long roundTetrises(String key) {
        synchronized (state) {
            RoundProgress previous = state.rounds.get(key);
            return previous == null ? 0 : previous.tetrises();
        }
    }

    /**
     * Combined future of pending recordRoundAfterReady work, guarded by this instance's monitor
     * and awaited by flush.
     */
    private CompletableFuture<Void> acceptedDeferred = CompletableFuture.completedFuture(null);

    /**
     * Values are cumulative for the round, not deltas; an empty result means the round is still
     * running. Closed instances and invalid input complete immediately without recording.
     */
    public synchronized CompletableFuture<Void> recordRound(String key, String kind, long elapsedMs, long lines,
        long tetrises, String result) {
        if (closed || !validRoundKey(key) || !validKind(kind) || !validCounter(elapsedMs)
            || !validCounter(lines) || !validCounter(tetrises) || !validResult(result))
            return CompletableFuture.completedFuture(null);
        return enqueue(() -> recordAccepted(key, kind, elapsedMs, lines, tetrises, result));
    }

    /**
     * Elapsed time and tetrises are additions to the stored round, while lines is cumulative; an
     * empty result is rejected, so this always finishes the round.
     */
    public synchronized CompletableFuture<Void> recordRoundAfterReady(CompletableFuture<Void> prerequisite,
        String key, String kind, long additionalElapsedMs, long lines, long additionalTetrises, String result) {
        if (closed || prerequisite == null || !validRoundKey(key) || !validKind(kind)
            || !validCounter(additionalElapsedMs) || !validCounter(lines) || !validCounter(additionalTetrises)
            || !validResult(result) || result.isEmpty()) return CompletableFuture.completedFuture(null);
        // The task is queued only after the prerequisite completes; if the prerequisite fails,
        // accepted fails and nothing is recorded.
        CompletableFuture<Void> accepted = prerequisite.thenCompose(ignored -> enqueue(() -> {
            long elapsedMs;
            long tetrises;
            synchronized (state) {
                RoundProgress previous = state.rounds.get(key);
                if (previous != null && (previous.finished() || !previous.kind().equals(kind))) return;
                // Example: stored 30000 ms plus 5000 gives 35000, which recordAccepted then keeps
                // through Math.max.
                elapsedMs = boundedAdd(previous == null ? 0 : previous.elapsedMs(), additionalElapsedMs);
                tetrises = boundedAdd(previous == null ? 0 : previous.tetrises(), additionalTetrises);
            }
            recordAccepted(key, kind, elapsedMs, lines, tetrises, result);
        }));
        // Replacing a completed future keeps the chain from growing; otherwise allOf makes flush
        // wait for both, and a failure in either also fails flush.
        acceptedDeferred = acceptedDeferred.isDone() ? accepted
            : CompletableFuture.allOf(acceptedDeferred, accepted);
        return accepted;
    }

    /**
     * Runs on the disk thread; turns a cumulative round report into increments of the totals.
     */
    private void recordAccepted(String key, String kind, long elapsedMs, long lines, long tetrises,
        String result) {
        boolean changed;
        synchronized (state) {
            RoundProgress previous = state.rounds.get(key);
            // Finished rounds are frozen, and a report whose kind differs from the stored one is
            // ignored.
            if (previous != null && (previous.finished() || !previous.kind().equals(kind))) return;
            long oldTime = previous == null ? 0 : previous.elapsedMs();
            long oldLines = previous == null ? 0 : previous.lines();
            long oldTetrises = previous == null ? 0 : previous.tetrises();
            // Taking maxima keeps rounds monotonic, so duplicate or stale reports add nothing.
            // Example: stored 12 lines, report 10 keeps 12 and adds 0; a later report of 15 adds
            // 3.
            long time = Math.max(oldTime, elapsedMs);
            long lineCount = Math.max(oldLines, lines);
            long tetrisCount = Math.max(oldTetrises, tetrises);
            boolean terminal = !result.isEmpty();
            RoundProgress next = new RoundProgress(kind, time, lineCount, tetrisCount, terminal);
            changed = !next.equals(previous);
            // An identical report neither bumps the revision nor writes.
            if (!changed) return;
            boolean totalsChanged = addCounter(state, "play_time_ms", time - oldTime);
            totalsChanged |= addCounter(state, "total_lines", lineCount - oldLines);
            totalsChanged |= addCounter(state, "tetris_total", tetrisCount - oldTetrises);
            if (terminal) {
                // A game is counted only once, because the now finished round rejects every later
                // report.
                totalsChanged |= addCounter(state, "solo".equals(kind) ? "solo_games" : "public_games", 1);
                if ("public".equals(kind)) {
                    // Results are validated earlier, so the default branch only ever handles
                    // "draw".
                    String resultKey = switch (result) {
                        case "win" -> "public_wins";
                        case "loss" -> "public_losses";
                        default -> "public_draws";
                    };
                    totalsChanged |= addCounter(state, resultKey, 1);
                }
            }
            rememberRound(state, key, next);
            // The round is stored even when no total moved, but the revision only rises when one
            // did.
            if (totalsChanged) state.revision = boundedAdd(state.revision, 1);
        }
        // The file is written outside the state lock, still on the disk thread.
        if (changed) write(state);
    }

    /**
     * Restores round progress without touching totals, so later reports add only what exceeds the
     * seeded values; elapsed time is kept and finished stays true once set.
     */
    public synchronized CompletableFuture<Void> seedRound(String key, String kind, long lines,
        long tetrises, boolean finished) {
        if (closed || !validRoundKey(key) || !validKind(kind) || !validCounter(lines)
            || !validCounter(tetrises)) return CompletableFuture.completedFuture(null);
        return enqueue(() -> {
            boolean changed;
            synchronized (state) {
                RoundProgress previous = state.rounds.get(key);
                // A finished previous round is not skipped here; it can still take larger line or
                // tetris counts.
                if (previous != null && !previous.kind().equals(kind)) return;
                RoundProgress next = new RoundProgress(kind,
                    previous == null ? 0 : previous.elapsedMs(),
                    Math.max(lines, previous == null ? 0 : previous.lines()),
                    Math.max(tetrises, previous == null ? 0 : previous.tetrises()),
                    finished || previous != null && previous.finished());
                changed = !next.equals(previous);
                if (changed) rememberRound(state, key, next);
            }
            if (changed) write(state);
        });
    }

    /**
     * Ignored when the snapshot came from another source id or claims a revision newer than the
     * current one.
     */
    public CompletableFuture<Void> acknowledge(Snapshot uploaded) {
        if (uploaded == null) return CompletableFuture.completedFuture(null);
        return enqueue(() -> {
            boolean changed = false;
            synchronized (state) {
                if (!state.sourceId.equals(uploaded.sourceId())
                    || uploaded.revision() < 0 || uploaded.revision() > state.revision) return;
                for (String key : COUNTERS) {
                    Long value = uploaded.totals().get(key);
                    if (value == null || !validCounter(value)) continue;
                    // Synced totals never decrease and never exceed the current total. Example:
                    // synced 5, total 20, uploaded 30 gives max(5, min(30, 20)) = 20.
                    long next = Math.max(
                        state.syncedTotals.getOrDefault(key, 0L),
                        Math.min(value, state.totals.getOrDefault(key, 0L)));
                    if (next != state.syncedTotals.getOrDefault(key, 0L)) {
                        state.syncedTotals.put(key, next);
                        changed = true;
                    }
                }
                // The revision is marked synced only when the snapshot carried every counter with
                // a valid value, as snapshot() always produces.
                boolean represented = true;
                for (String key : COUNTERS) {
                    long sent = uploaded.totals().getOrDefault(key, -1L);
                    if (!validCounter(sent)) {
                        represented = false;
                        break;
                    }
                }
                if (represented && uploaded.revision() > state.syncedRevision) {
                    state.syncedRevision = uploaded.revision();
                    changed = true;
                }
            }
            if (changed) write(state);
        });
    }

    public PlayerProfileData merge(PlayerProfileData profile) {
        return mergeState(state, profile);
    }

    /**
     * Reads the file on the disk thread into a separate, unregistered State; completes with null
     * for an invalid id or a missing file.
     */
    public static CompletableFuture<PlayerProfileData> savedCopy(String playerId) {
        if (playerId == null || !playerId.matches("[A-Za-z0-9:_-]{1,96}"))
            return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            State saved = new State(playerId);
            if (!Files.isRegularFile(saved.file)) return null;
            read(saved);
            // Merges into an empty profile with the placeholder name "Player".
            return mergeState(saved, PlayerProfileData.empty(playerId, "Player", null, null));
        }, DISK);
    }

    private static PlayerProfileData mergeState(State state, PlayerProfileData profile) {
        // A null profile or one for another player is returned unchanged.
        if (profile == null || !state.playerId.equals(profile.playerId())) return profile;
        synchronized (state) {
            Map<String, Long> stats = new LinkedHashMap<>(profile.stats());
            String prefix = SOURCE_PREFIX + state.sourceId + ":";
            boolean changed = false;
            for (String key : COUNTERS) {
                long local = state.totals.getOrDefault(key, 0L);
                // Published is what this source already added to the profile. Example: local 50
                // lines, marker 30 gives pending 20; a profile total_lines of 100 becomes 120 and
                // the marker becomes 50, so a second merge adds nothing.
                long published = Math.min(COUNTER_LIMIT,
                    Math.max(0L, profile.stat(prefix + key)));
                long pending = Math.max(0L, local - published);
                if (pending > 0) {
                    stats.put(key, boundedAdd(profile.stat(key), pending));
                    stats.put(prefix + key, local);
                    changed = true;
                }
            }
            // Nothing pending returns the same profile object.
            if (!changed) return profile;
            return new PlayerProfileData(profile.playerId(), profile.name(), profile.skinHead(),
                profile.nameColor(), profile.startedAt(), stats,
                profile.achievements(), profile.cached());
        }
    }

    /**
     * Returns false for non-positive amounts or a counter already at the ceiling, which lets
     * recordAccepted skip the revision bump.
     */
    private static boolean addCounter(State state, String key, long amount) {
        if (amount <= 0) return false;
        long previous = state.totals.getOrDefault(key, 0L);
        long next = boundedAdd(previous, amount);
        if (next == previous) return false;
        state.totals.put(key, next);
        return true;
    }

    /**
     * Clamps first into [0, COUNTER_LIMIT] and second into [0, COUNTER_LIMIT - first], so the sum
     * cannot overflow. Example: first COUNTER_LIMIT - 2 and second 5 give COUNTER_LIMIT; a
     * negative first counts as 0.
     */
    private static long boundedAdd(long first, long second) {
        long safe = Math.max(0, Math.min(COUNTER_LIMIT, first));
        return safe + Math.min(Math.max(0, second), COUNTER_LIMIT - safe);
    }

    private static void rememberRound(State state, String key, RoundProgress round) {
        // Removing before putting moves the key to the end of insertion order, so the map runs
        // from least to most recently updated.
        state.rounds.remove(key);
        state.rounds.put(key, round);
        while (state.rounds.size() > ROUND_LIMIT) {
            // Evicts the least recently updated finished round, falling back to the oldest round
            // of any state.
            String oldest = state.rounds.entrySet().stream()
                .filter(entry -> entry.getValue().finished())
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(state.rounds.keySet().iterator().next());
            state.rounds.remove(oldest);
        }
    }

    /**
     * Runtime exceptions complete the returned future exceptionally; other throwables leave it
     * uncompleted.
     */
    private CompletableFuture<Void> enqueue(Runnable operation) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        DISK.execute(() -> {
            try {
                operation.run();
                result.complete(null);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    /**
     * Returns true when no file exists or loading succeeded, false for anything unreadable; state
     * is only changed after the root, player id and source id check out.
     */
    private static boolean read(State state) {
        try {
            if (!Files.exists(state.file)) return true;
            if (!Files.isRegularFile(state.file) || Files.size(state.file) > FILE_LIMIT) return false;
            byte[] bytes;
            try (InputStream input = Files.newInputStream(state.file)) {
                // Reading at most one byte past the limit catches a file that grew after the size
                // check.
                bytes = input.readNBytes(FILE_LIMIT + 1);
            }
            if (bytes.length > FILE_LIMIT) return false;
            // A strict decoder rejects malformed UTF-8 instead of replacing bytes.
            String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
            JsonObject root = object(JsonParser.parseString(text));
            if (root == null || nonnegative(root.get("schema"), -1) != 1
                || !state.playerId.equals(string(root.get("player_id"), 96))) return false;
            String sourceId = string(root.get("source_id"), 36);
            if (!validSourceId(sourceId)) return false;
            JsonObject totals = object(root.get("totals"));
            JsonObject synced = object(root.get("synced_totals"));
            JsonObject rounds = object(root.get("rounds"));
            synchronized (state) {
                state.sourceId = sourceId;
                for (String key : COUNTERS) {
                    // A missing or non-object totals section loads as all zeros.
                    long total = totals == null ? 0 : nonnegative(totals.get(key), 0);
                    long uploaded = synced == null ? 0 : nonnegative(synced.get(key), 0);
                    if (total > 0) state.totals.put(key, total);
                    if (uploaded > 0) state.syncedTotals.put(key, Math.min(total, uploaded));
                }
                boolean hasProgress = state.totals.values().stream().anyMatch(value -> value > 0);
                // At least 1 when progress exists, so saved progress counts as unsynced even if
                // the revision field is missing.
                state.revision = Math.max(hasProgress ? 1 : 0, nonnegative(root.get("revision"), 0));
                state.syncedRevision = Math.min(state.revision, nonnegative(root.get("synced_revision"), 0));
                boolean pending = COUNTERS.stream().anyMatch(key ->
                    state.totals.getOrDefault(key, 0L) > state.syncedTotals.getOrDefault(key, 0L));
                // Totals above their synced amounts contradict a fully synced revision; example:
                // revision 4, synced 4 with pending counters sets synced revision to 3, so
                // needsSync returns true.
                if (pending && state.syncedRevision >= state.revision)
                    state.syncedRevision = Math.max(0, state.revision - 1);
                if (rounds != null) {
                    for (var entry : rounds.entrySet()) {
                        if (!validRoundKey(entry.getKey())) continue;
                        JsonObject round = object(entry.getValue());
                        if (round == null) continue;
                        // The limit of 6 characters matches the longest valid kind, "public".
                        String kind = string(round.get("kind"), 6);
                        long time = nonnegative(round.get("elapsed_ms"), -1);
                        long lines = nonnegative(round.get("lines"), -1);
                        long tetrises = nonnegative(round.get("tetrises"), -1);
                        JsonElement finished = round.get("finished");
                        // Invalid rounds are skipped one by one rather than failing the whole
                        // load.
                        if (validKind(kind) && validCounter(time) && validCounter(lines)
                            && validCounter(tetrises) && finished != null
                            && finished.isJsonPrimitive()
                            && finished.getAsJsonPrimitive().isBoolean()) {
                            rememberRound(state, entry.getKey(), new RoundProgress(kind, time, lines,
                                tetrises, finished.getAsBoolean()));
                        }
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException invalidOptionalSave) {
            return false;
        }
    }

    private static void write(State state) {
        if (!state.writable) return;
        JsonObject root = new JsonObject();
        // JSON is built under the lock, while file I/O happens outside it so callers of snapshot
        // and similar methods are not held up.
        synchronized (state) {
            root.addProperty("schema", 1);
            root.addProperty("player_id", state.playerId);
            root.addProperty("source_id", state.sourceId);
            root.addProperty("revision", state.revision);
            root.addProperty("synced_revision", state.syncedRevision);
            JsonObject totals = new JsonObject();
            state.totals.forEach(totals::addProperty);
            root.add("totals", totals);
            JsonObject synced = new JsonObject();
            state.syncedTotals.forEach(synced::addProperty);
            root.add("synced_totals", synced);
            JsonObject rounds = new JsonObject();
            state.rounds.forEach((key, saved) -> {
                JsonObject round = new JsonObject();
                round.addProperty("kind", saved.kind());
                round.addProperty("elapsed_ms", saved.elapsedMs());
                round.addProperty("lines", saved.lines());
                round.addProperty("tetrises", saved.tetrises());
                round.addProperty("finished", saved.finished());
                rounds.add(key, round);
            });
            root.add("rounds", rounds);
        }
        Path temporary = null;
        try {
            byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            // An oversized save is skipped, since read would reject it.
            if (bytes.length > FILE_LIMIT) return;
            Path destination = state.file.toAbsolutePath();
            Files.createDirectories(destination.getParent());
            // The temporary file sits in the destination directory, so the move can be atomic on
            // the same file system.
            temporary = Files.createTempFile(destination.getParent(), "tetriscraft-statistics-", ".tmp");
            Files.write(temporary, bytes);
            try {
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unavailable) {
                // Falls back to a plain replace where atomic moves are unsupported.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException optionalSaveFailed) {

        } finally {
            // After a successful move the temporary file is gone; otherwise this removes a
            // leftover.
            if (temporary != null) try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean validRoundKey(String key) {
        // Round keys allow up to 160 chars from letters, digits, ':', '_' and '-'.
        return key != null && key.matches("[A-Za-z0-9:_-]{1,160}");
    }

    private static boolean validKind(String kind) {
        return "solo".equals(kind) || "public".equals(kind);
    }

    private static boolean validResult(String result) {
        return "".equals(result) || "win".equals(result) || "loss".equals(result)
            || "draw".equals(result);
    }

    private static boolean validCounter(long value) {
        return value >= 0 && value <= COUNTER_LIMIT;
    }

    private static boolean validSourceId(String value) {
        if (value == null) return false;
        try {
            // The round-trip accepts only the canonical lower-case UUID form, rejecting uppercase
            // variants.
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static JsonObject object(JsonElement value) {
        return value == null || !value.isJsonObject() ? null : value.getAsJsonObject();
    }

    /**
     * Accepts only a JSON number whose text is 1 to 19 digits within the counter range; negatives,
     * fractions and exponent forms return the fallback.
     */
    private static long nonnegative(JsonElement value, long fallback) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            return fallback;
        String text = value.getAsString();
        if (!text.matches("[0-9]{1,19}")) return fallback;
        try {
            long parsed = Long.parseLong(text);
            return validCounter(parsed) ? parsed : fallback;
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    private static String string(JsonElement value, int limit) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            return null;
        String text = value.getAsString();
        // Strings longer than the limit or containing control characters are treated as absent.
        return text.length() <= limit && text.codePoints().noneMatch(Character::isISOControl) ? text : null;
    }

    private static String identityHash(String identity) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(identity.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
