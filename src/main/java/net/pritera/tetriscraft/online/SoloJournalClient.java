/*
 * Records a solo game's timed inputs, writes each finished round to its own JSON file in a local
 * directory, and submits it over HTTPS to a verification endpoint, reporting progress through
 * status and result callbacks. Callers start a round with beginRun or resumeRun, feed inputs with
 * record, and end it with finish or abandon. checkpoint, writeCheckpoint and readCheckpoint turn a
 * round into a binary snapshot that resumeRun accepts later. Rounds are Job entries in a shared
 * concurrent map; one daemon worker thread runs pump, which opens a round with solo_open and, once
 * the round is finished and its file is written, sends solo_submit. Accepted journals are deleted,
 * while rejected or unreadable ones are renamed with an .invalid suffix; files left by earlier
 * sessions are reloaded at start-up. Every callback runs on the worker thread, and close stops the
 * worker and drops queued jobs but leaves their files on disk.
 */
package net.pritera.tetriscraft.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class SoloJournalClient implements AutoCloseable {
    /**
     * Sent in every request, written into snapshots and journal files, and checked when they are
     * read back, so snapshots and files carrying other values are rejected on load.
     */
    public static final int PROTOCOL = 4;
    public static final int RULES = 1;
    /**
     * One tick is 10 ms; this sets MAX_END_TICK and converts end ticks to elapsed milliseconds in
     * rejected results.
     */
    public static final long TICK_MILLIS = 10L;

    /**
     * 12 hours is 43,200,000 ms, divided by 10 gives 4,320,000 ticks, the upper bound for any
     * input tick or end tick.
     */
    private static final long MAX_END_TICK = TimeUnit.HOURS.toMillis(12L) / TICK_MILLIS;
    /**
     * Upper bound on inputs per round, enforced by record, Checkpoint, readCheckpoint and
     * parseJournal.
     */
    private static final int MAX_COMMANDS = 100_000;
    /**
     * 4 MiB cap for one journal file; MAX_PENDING_FILES caps both registered jobs and other .json
     * files on disk, and MAX_PENDING_BYTES caps the directory total.
     */
    private static final int MAX_FILE_BYTES = 4 * 1024 * 1024;
    private static final int MAX_PENDING_FILES = 64;
    private static final long MAX_PENDING_BYTES = 64L * 1024L * 1024L;
    /**
     * Static, so every instance, all of which resolve the same relative directory, serializes its
     * file work on one monitor.
     */
    private static final Object DIRECTORY_LOCK = new Object();
    private static final Set<String> MODES = Set.of("standard", "garbage", "lines");
    /**
     * The position in this list is the kind code stored in commands, snapshots and journal files,
     * so reordering it changes the meaning of existing data.
     */
    private static final List<String> KINDS = List.of(
        "left", "right", "soft", "hard", "cw", "180", "hold", "pause", "resume"
    );

    private final URI endpoint;
    private final String apiKey;
    private final String ownerId;
    private final String ownerProof;
    private final Path directory;
    private final HttpClient http;
    private final Consumer<Result> onResult;
    private final Consumer<Status> onStatus;
    private final ScheduledExecutorService worker;
    /**
     * Keyed by request id; compound updates happen under synchronized(jobs) so the size limit and
     * the closed flag are checked together.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Volatile because both the worker thread and caller threads read it without locks.
     */
    private volatile boolean closed;

    public SoloJournalClient(
        URI endpoint,
        String apiKey,
        Consumer<Result> onResult,
        Consumer<Status> onStatus
    ) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        // Any scheme other than https is refused before anything else is set up.
        if (!"https".equalsIgnoreCase(endpoint.getScheme())) {
            throw new IllegalArgumentException("Solo journals require HTTPS");
        }
        this.apiKey = requireText(apiKey, "apiKey");
        this.onResult = Objects.requireNonNull(onResult, "onResult");
        this.onStatus = Objects.requireNonNull(onStatus, "onStatus");
        // Both values are read while holding the monitor of VerifiedGameClient.class.
        synchronized (VerifiedGameClient.class) {
            this.ownerId = VerifiedGameClient.playerId();
            this.ownerProof = VerifiedGameClient.proof();
        }
        // Relative to the working directory; making it absolute and normalized lets
        // ensureDirectory compare it with its real path.
        this.directory = Path.of("tetriscraft-solo-journals").toAbsolutePath().normalize();
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
        // A single thread means loadPending, pump and all callbacks run one at a time, never
        // concurrently; the daemon flag keeps it from holding the JVM open.
        this.worker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "tetriscraft-solo-journal");
            thread.setDaemon(true);
            return thread;
        });
        // Queued before the periodic pump, so files from earlier sessions are registered before
        // the first pump runs.
        this.worker.execute(this::loadPending);
        // The regular one-second pump retries jobs whose backoff has expired; wake adds immediate
        // extra runs.
        this.worker.scheduleWithFixedDelay(this::pump, 1L, 1L, TimeUnit.SECONDS);
    }

    public Run beginRun(String mode, String playerName, long seed) {
        if (!MODES.contains(mode)) {
            throw new IllegalArgumentException("Invalid solo mode");
        }
        // The seed must fit an unsigned 32-bit value, 0 to 4,294,967,295.
        if (seed < 0L || seed > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException("Invalid unsigned seed");
        }
        if (closed) {
            throw new IllegalStateException("Solo journal client is closed");
        }
        Run run = new Run(this, UUID.randomUUID().toString(), ownerId, mode, sanitizeName(playerName), seed);
        // Registration fails when the client is closed, 64 jobs are queued, or the id is taken;
        // the run is still returned with a failure set, so record ignores it and finish, if the
        // client is still open, reports REJECTED with journal_queue_full.
        if (!registerJob(new Job(run))) {
            run.failure = "journal_queue_full";
            emitStatus(run, "UNAVAILABLE");
            return run;
        }
        emitStatus(run, "CONNECTING");
        wake();
        return run;
    }

    public record Input(long tick, String kind) {
        /**
         * Bounds each input to 0..4,320,000 ticks and to one of the nine known kinds.
         */
        public Input {
            if (tick < 0L || tick > MAX_END_TICK || kind == null || !KINDS.contains(kind)) {
                throw new IllegalArgumentException("Invalid checkpoint input");
            }
        }
    }

    public record Checkpoint(
        String requestId,
        String ownerId,
        String mode,
        String playerName,
        long seed,
        long tick,
        List<Input> inputs
    ) {
        public Checkpoint {
            // requestId must be a canonical UUID string (UUID.fromString throws
            // IllegalArgumentException on malformed text), and playerName must already be in
            // sanitizeName form: not blank, no control characters, no surrounding spaces, at most
            // 32 characters.
            if (requestId == null || !UUID.fromString(requestId).toString().equals(requestId)
                || ownerId == null || !ownerId.matches("[A-Za-z0-9:_-]{1,96}")
                || mode == null || !MODES.contains(mode)
                || playerName == null || playerName.length() > 32
                || !playerName.equals(sanitizeName(playerName))
                || seed < 0L || seed > 0xFFFF_FFFFL
                || tick < 0L || tick > MAX_END_TICK
                || inputs == null || inputs.size() > MAX_COMMANDS) {
                throw new IllegalArgumentException("Invalid solo checkpoint");
            }
            // List.copyOf gives an immutable copy and throws NullPointerException on a null
            // element, which writeCheckpoint and readCheckpoint turn into IOException.
            inputs = List.copyOf(inputs);
            long previous = 0L;
            // Input ticks must not go down and must not pass the snapshot tick; with tick 9,
            // inputs at 5, 5, 9 pass, while 5 then 3 fails.
            for (Input input : inputs) {
                if (input.tick() < previous || input.tick() > tick) {
                    throw new IllegalArgumentException("Unordered checkpoint inputs");
                }
                previous = input.tick();
            }
        }
    }

    public Checkpoint checkpoint(Run run, long tick) {
        if (run == null) {
            return null;
        }
        requireOwned(run);
        synchronized (run) {
            // Closed, abandoned or failed runs give no snapshot rather than an error.
            if (closed || run.abandoned || run.failure != null) {
                return null;
            }
            // With lastTick 120, tick 100 throws; once finished with endTick 500, only 500 is
            // accepted, so a finished snapshot always carries the real end tick.
            if (tick < run.lastTick || tick > MAX_END_TICK || run.finished && tick != run.endTick) {
                throw new IllegalArgumentException("Invalid checkpoint tick");
            }
            // The commands are copied under the run monitor so the snapshot cannot see a
            // half-applied record call.
            List<Input> inputs = new ArrayList<>(run.commands.size());
            for (Command command : run.commands) {
                inputs.add(new Input(command.tick, KINDS.get(command.kind)));
            }
            return new Checkpoint(
                run.requestId,
                run.ownerId,
                run.mode,
                run.playerName,
                run.seed,
                tick,
                inputs
            );
        }
    }

    public Run resumeRun(Checkpoint checkpoint) {
        // Rejects null and rebuilds the record through its validating constructor.
        checkpoint = validatedCheckpoint(checkpoint);
        if (!ownerId.equals(checkpoint.ownerId())) {
            throw new IllegalArgumentException("Foreign checkpoint owner");
        }
        // The rebuilt run starts unfinished; lastTick follows the last input so later record calls
        // cannot go back in time.
        Run run = new Run(
            this,
            checkpoint.requestId(),
            ownerId,
            checkpoint.mode(),
            checkpoint.playerName(),
            checkpoint.seed()
        );
        for (Input input : checkpoint.inputs()) {
            run.commands.add(new Command(input.tick(), KINDS.indexOf(input.kind())));
            run.lastTick = input.tick();
        }
        // Holding DIRECTORY_LOCK through the file checks and registration keeps persist, retire
        // and quarantine from changing this round's file in between.
        synchronized (DIRECTORY_LOCK) {
            Path pending = journalPath(run.requestId);
            // An .invalid sibling means this journal was rejected or found unreadable before.
            if (Files.exists(pending.resolveSibling(pending.getFileName() + ".invalid"), LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalStateException("Cannot resume a rejected journal");
            }
            // A pending file means the round was finished and persisted; the snapshot must match
            // it field for field, with its tick equal to the stored end tick, and the run read
            // from disk replaces the rebuilt one.
            if (Files.exists(pending, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    run = readMatchingFinishedCheckpoint(pending, checkpoint);
                } catch (IOException | RuntimeException unavailable) {
                    throw new IllegalStateException("Cannot resume a conflicting pending journal", unavailable);
                }
            }
            // Lock order is DIRECTORY_LOCK then jobs; checking closed under jobs stops close from
            // clearing the map between the check and registration.
            synchronized (jobs) {
                if (closed) {
                    throw new IllegalStateException("Solo journal client is closed");
                }
                Job existing = jobs.get(run.requestId);
                // A registered run is reused only when it is finished and identical, so both
                // callers share one Run; resuming a round that is still registered and in progress
                // conflicts, because matching requires a finished run.
                if (existing != null) {
                    if (!matchesFinishedCheckpoint(existing.run, checkpoint)) {
                        throw new IllegalStateException("Cannot resume a conflicting journal");
                    }
                    run = existing.run;
                } else {
                    Job job = new Job(run);
                    // Copying finished lets pump submit right after the opening request succeeds.
                    job.finished = run.finished;
                    if (!registerJob(job)) {
                        throw new IllegalStateException("Cannot resume unavailable journal");
                    }
                }
            }
        }
        emitStatus(run, run.finished ? "QUEUED" : "CONNECTING");
        wake();
        return run;
    }

    private Run readMatchingFinishedCheckpoint(Path path, Checkpoint checkpoint) throws IOException {
        // Reading up to MAX_FILE_BYTES + 1 bytes catches a file that grew past the limit after the
        // size check.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > MAX_FILE_BYTES) {
            throw new IOException("Invalid pending checkpoint file");
        }
        byte[] bytes;
        try (InputStream input = Files.newInputStream(path)) {
            bytes = input.readNBytes(MAX_FILE_BYTES + 1);
        }
        if (bytes.length > MAX_FILE_BYTES) {
            throw new IOException("Pending checkpoint exceeds limit");
        }
        JsonObject json = JsonParser.parseString(
            new String(bytes, StandardCharsets.UTF_8)
        ).getAsJsonObject();
        // Owner and player name are compared from the raw JSON because parseJournal fills in this
        // client's owner id and sanitizes the name.
        if (!checkpoint.ownerId().equals(json.get("owner_id").getAsString())
            || !checkpoint.playerName().equals(json.get("player_name").getAsString())) {
            throw new IOException("Foreign pending checkpoint");
        }
        Run run = parseJournal(path, json);
        if (!matchesFinishedCheckpoint(run, checkpoint)) {
            throw new IOException("Conflicting pending checkpoint");
        }
        return run;
    }

    private static boolean matchesFinishedCheckpoint(Run run, Checkpoint checkpoint) {
        synchronized (run) {
            // Only a finished, eligible run can match; every header field and the end tick must be
            // equal before the inputs are compared.
            if (!run.finished || run.abandoned || run.failure != null
                || !run.requestId.equals(checkpoint.requestId())
                || !run.ownerId.equals(checkpoint.ownerId())
                || !run.mode.equals(checkpoint.mode())
                || !run.playerName.equals(checkpoint.playerName())
                || run.seed != checkpoint.seed()
                || run.endTick != checkpoint.tick()
                || run.commands.size() != checkpoint.inputs().size()) {
                return false;
            }
            // Inputs are compared in order by tick and kind name, so the same inputs in another
            // order do not match.
            for (int index = 0; index < run.commands.size(); index++) {
                Command command = run.commands.get(index);
                Input input = checkpoint.inputs().get(index);
                if (command.tick != input.tick() || !KINDS.get(command.kind).equals(input.kind())) {
                    return false;
                }
            }
            return true;
        }
    }

    public static void writeCheckpoint(DataOutput output, Checkpoint checkpoint) throws IOException {
        Objects.requireNonNull(output, "output");
        // Revalidating turns a bad snapshot into IOException before anything is written.
        if (checkpoint != null) {
            try {
                checkpoint = validatedCheckpoint(checkpoint);
            } catch (IllegalArgumentException | NullPointerException invalid) {
                throw new IOException("Invalid solo checkpoint", invalid);
            }
        }
        // A leading presence flag lets a null snapshot be written and read back as null.
        output.writeBoolean(checkpoint != null);
        if (checkpoint == null) {
            return;
        }
        // Layout: two ints, four strings in DataOutput.writeUTF form (two-byte length plus
        // modified UTF-8), seed and tick as longs, an input count, then one long tick and one byte
        // kind code per input; readCheckpoint reads the same order.
        output.writeInt(PROTOCOL);
        output.writeInt(RULES);
        output.writeUTF(checkpoint.requestId());
        output.writeUTF(checkpoint.ownerId());
        output.writeUTF(checkpoint.mode());
        output.writeUTF(checkpoint.playerName());
        output.writeLong(checkpoint.seed());
        output.writeLong(checkpoint.tick());
        output.writeInt(checkpoint.inputs().size());
        for (Input input : checkpoint.inputs()) {
            output.writeLong(input.tick());
            output.writeByte(KINDS.indexOf(input.kind()));
        }
    }

    public static Checkpoint readCheckpoint(DataInput input) throws IOException {
        Objects.requireNonNull(input, "input");
        if (!input.readBoolean()) {
            return null;
        }
        // Snapshots from another protocol or rule set are refused rather than reinterpreted.
        if (input.readInt() != PROTOCOL || input.readInt() != RULES) {
            throw new IOException("Unsupported checkpoint version");
        }
        // Character caps per field: 36 for a UUID, 96 for the owner pattern, 8 for the longest
        // mode name, 32 for a player name.
        String requestId = readCheckpointText(input, 36);
        String ownerId = readCheckpointText(input, 96);
        String mode = readCheckpointText(input, 8);
        String playerName = readCheckpointText(input, 32);
        long seed = input.readLong();
        long tick = input.readLong();
        int count = input.readInt();
        // The count is bounded before the list is allocated, so a corrupt count cannot request a
        // huge allocation.
        if (count < 0 || count > MAX_COMMANDS) {
            throw new IOException("Checkpoint inputs exceed limit");
        }
        List<Input> inputs = new ArrayList<>(count);
        try {
            for (int index = 0; index < count; index++) {
                long commandTick = input.readLong();
                // The byte is read unsigned and must be below 9, the number of kinds.
                int kind = input.readUnsignedByte();
                if (kind >= KINDS.size()) {
                    throw new IOException("Invalid checkpoint input kind");
                }
                inputs.add(new Input(commandTick, KINDS.get(kind)));
            }
            return new Checkpoint(requestId, ownerId, mode, playerName, seed, tick, inputs);
        } catch (IllegalArgumentException | NullPointerException malformed) {
            throw new IOException("Invalid solo checkpoint", malformed);
        }
    }

    private static String readCheckpointText(DataInput input, int maxChars) throws IOException {
        // Modified UTF-8 uses at most three bytes per character, so a 36-character id allows at
        // most 108 bytes; longer prefixes are refused before reading.
        int byteCount = input.readUnsignedShort();
        if (byteCount > maxChars * 3) {
            throw new IOException("Checkpoint text exceeds limit");
        }
        // The two length bytes are put back in front so DataInputStream.readUTF can decode the
        // body exactly as writeUTF produced it.
        byte[] encoded = new byte[byteCount + 2];
        encoded[0] = (byte) (byteCount >>> 8);
        encoded[1] = (byte) byteCount;
        input.readFully(encoded, 2, byteCount);
        String value = new DataInputStream(
            new ByteArrayInputStream(encoded)
        ).readUTF();
        // The byte cap alone lets through up to three times as many one-byte characters, so the
        // decoded length is checked again.
        if (value.length() > maxChars) {
            throw new IOException("Checkpoint text exceeds limit");
        }
        return value;
    }

    private static Checkpoint validatedCheckpoint(Checkpoint checkpoint) {
        Objects.requireNonNull(checkpoint, "checkpoint");
        // Building a new record re-runs every check in the compact constructor.
        return new Checkpoint(
            checkpoint.requestId(),
            checkpoint.ownerId(),
            checkpoint.mode(),
            checkpoint.playerName(),
            checkpoint.seed(),
            checkpoint.tick(),
            checkpoint.inputs()
        );
    }

    private boolean registerJob(Job job) {
        synchronized (jobs) {
            // putIfAbsent refuses a second job with the same request id, and the closed check
            // shares the jobs monitor with close.
            return !closed && jobs.size() < MAX_PENDING_FILES && jobs.putIfAbsent(job.run.requestId, job) == null;
        }
    }

    public void record(Run run, String kind, long tick) {
        requireOwned(run);
        // Unknown kinds give -1, which the checks below turn into a failure.
        int index = KINDS.indexOf(kind);
        synchronized (run) {
            // A failure is permanent: once set, later inputs are ignored and finish reports a
            // rejection.
            if (closed || run.finished || run.abandoned || run.failure != null) {
                return;
            }
            // Equal ticks are allowed; with lastTick 100, an input at tick 90 sets
            // invalid_journal.
            if (index < 0 || tick < 0L || tick < run.lastTick) {
                run.failure = "invalid_journal";
            } else if (tick > MAX_END_TICK) {
                run.failure = "round_too_long";
            } else if (run.commands.size() >= MAX_COMMANDS) {
                run.failure = "journal_limit";
            } else {
                run.commands.add(new Command(tick, index));
                run.lastTick = tick;
            }
        }
    }

    public void finish(Run run, long endTick) {
        requireOwned(run);
        Job job;
        JsonObject journal;
        synchronized (run) {
            // Repeated finish calls are ignored; finished is set even when the round fails, which
            // also stops abandon from acting on it.
            if (closed || run.finished || run.abandoned) {
                return;
            }
            run.finished = true;
            run.endTick = endTick;
            // With lastTick 300, an end tick of 250 fails as invalid_journal; 4,320,001 fails as
            // round_too_long.
            if (endTick < 0L || endTick < run.lastTick) {
                run.failure = "invalid_journal";
            } else if (endTick > MAX_END_TICK) {
                run.failure = "round_too_long";
            }
            if (run.failure != null) {
                // A failed round drops its job and reports both a REJECTED status and a result, in
                // that order, since both go through the single worker.
                jobs.remove(run.requestId);
                emitStatus(run, "REJECTED");
                emitResult(rejected(run, run.failure));
                return;
            }
            job = jobs.get(run.requestId);
            // A run with no registered job cannot be persisted or submitted, so it is reported as
            // a rejected result.
            if (job == null) {
                run.failure = "journal_queue_full";
                emitStatus(run, "UNAVAILABLE");
                emitResult(rejected(run, run.failure));
                return;
            }
            // The JSON is built under the run monitor; the file is written after the lock is
            // released.
            journal = journal(run);
        }
        try {
            persist(run.requestId, journal);
        } catch (IOException | RuntimeException unavailable) {
            synchronized (run) {
                run.failure = "journal_storage_unavailable";
            }
            // Removes the job only if the map still holds this same job object.
            jobs.remove(run.requestId, job);
            emitStatus(run, "UNAVAILABLE");
            emitResult(rejected(run, "journal_storage_unavailable"));
            return;
        }
        // finished is set only after the file is on disk, so pump never submits or retires a round
        // whose journal is not stored; a zero deadline makes it due right away despite any earlier
        // backoff.
        job.finished = true;
        job.nextAttemptNanos = 0L;
        emitStatus(run, "QUEUED");
        wake();
    }

    public void abandon(Run run) {
        if (run == null) {
            return;
        }
        requireOwned(run);
        synchronized (run) {
            // Finished rounds cannot be abandoned; their stored files keep going to submission.
            if (run.finished) {
                return;
            }
            run.abandoned = true;
            // Removing the job stops further attempts, since process and retry check that the map
            // still holds the same job.
            jobs.remove(run.requestId);
        }
    }

    /**
     * Completes once no finished, non-abandoned journal is still queued for
     * submission. Fails when the client is closed or after 15 seconds.
     */
    public CompletableFuture<Void> awaitPendingSubmissions() {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // orTimeout completes the future exceptionally with a TimeoutException after 15 seconds.
        result.orTimeout(15L, TimeUnit.SECONDS);
        if (closed) {
            result.completeExceptionally(new IOException("Solo journal client is closed"));
            return result;
        }
        try {
            // The check runs on the worker, one at a time with pump.
            worker.execute(() -> checkPendingSubmissions(result));
        } catch (RejectedExecutionException closing) {
            result.completeExceptionally(new IOException("Solo journal client is closed", closing));
        }
        return result;
    }

    private void checkPendingSubmissions(CompletableFuture<Void> result) {
        // Stops polling once the future has completed or timed out.
        if (result.isDone()) {
            return;
        }
        if (closed) {
            result.completeExceptionally(new IOException("Solo journal client is closed"));
            return;
        }
        // Only finished, non-abandoned jobs hold the future open; rounds still in play do not.
        if (jobs.values().stream().noneMatch(job -> job.finished && !job.run.abandoned)) {
            result.complete(null);
            return;
        }
        // wake does not bypass backoff, so a job waiting out a 30-second delay keeps the future
        // pending until the 15-second timeout.
        wake();
        try {
            worker.schedule(() -> checkPendingSubmissions(result), 200L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closing) {
            result.completeExceptionally(new IOException("Solo journal client is closed", closing));
        }
    }

    @Override
    public void close() {
        // closed and the cleared map change under the jobs monitor, so registerJob cannot add a
        // job afterwards.
        synchronized (jobs) {
            closed = true;
            jobs.clear();
        }
        // shutdownNow interrupts a send in progress and drops queued callbacks; journal files stay
        // on disk for the next instance's loadPending.
        worker.shutdownNow();
    }

    public static final class Run {
        private final SoloJournalClient client;
        private final String requestId;
        private final String ownerId;
        private final String mode;
        private final String playerName;
        private final long seed;
        /**
         * commands, lastTick and endTick are guarded by the Run's own monitor.
         */
        private final List<Command> commands = new ArrayList<>();
        private long lastTick;
        private long endTick;
        /**
         * Volatile so pump and process can read these flags without taking the run monitor.
         */
        private volatile boolean finished;
        private volatile boolean abandoned;
        /**
         * Non-null marks the run ineligible and holds the error code later reported in its result.
         */
        private volatile String failure;

        private Run(
            SoloJournalClient client,
            String requestId,
            String ownerId,
            String mode,
            String playerName,
            long seed
        ) {
            this.client = client;
            this.requestId = requestId;
            this.ownerId = ownerId;
            this.mode = mode;
            this.playerName = playerName;
            this.seed = seed;
        }

        public String requestId() { return requestId; }
        public String ownerId() { return ownerId; }
        public String mode() { return mode; }
        /**
         * True while the run has been neither abandoned nor failed.
         */
        public boolean eligible() { return !abandoned && failure == null; }
    }

    /**
     * runId is blank for client-wide events not tied to one run.
     */
    public record Status(String runId, String code) {}

    public record Result(
        String runId,
        String mode,
        boolean accepted,
        boolean stored,
        long bestScore,
        long score,
        long lines,
        long elapsedMs,
        String errorCode
    ) {}

    /**
     * kind is an index into KINDS.
     */
    private record Command(long tick, int kind) {}

    private static final class Job {
        private final Run run;
        /**
         * Written from caller threads by finish and resumeRun and read by the worker, hence
         * volatile.
         */
        private volatile boolean finished;
        /**
         * opened and attempts are touched only on the worker thread.
         */
        private boolean opened;
        private int attempts;
        /**
         * Earliest System.nanoTime value at which the job may be tried; 0 means due now.
         */
        private volatile long nextAttemptNanos;

        private Job(Run run) { this.run = run; }
    }

    private void wake() {
        // After shutdown, execute would throw RejectedExecutionException, which is ignored below.
        if (closed) {
            return;
        }
        try {
            worker.execute(this::pump);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void pump() {
        if (closed) {
            return;
        }
        try {
            long now = System.nanoTime();
            // Picks one eligible job that still needs opening or is finished and whose backoff has
            // passed; at most one job is handled per pump.
            Job next = jobs.values().stream()
                .filter(job -> !job.run.abandoned && job.run.failure == null)
                .filter(job -> !job.opened || job.finished)
                .filter(job -> job.nextAttemptNanos <= now)
                .min(Comparator
                    .comparing((Job job) -> job.finished)
                    .thenComparingLong(job -> job.nextAttemptNanos))
                .orElse(null);
            if (next != null) {
                process(next);
            }
        } catch (RuntimeException unexpected) {
            emitStatus("UNAVAILABLE");
        }
    }

    private void process(Job job) {
        Run run = job.run;
        // The job must still be the one registered; an abandoned or replaced run is dropped
        // silently.
        if (closed || run.abandoned || jobs.get(run.requestId) != job) {
            return;
        }
        try {
            if (!job.opened) {
                // Opening runs once per job; a failure leaves opened false, so the next due pump
                // sends solo_open again.
                JsonObject opening = request("solo_open", run);
                opening.addProperty("player_name", run.playerName);
                JsonObject response = post(opening);
                requireProtocolAndRun(response, run);
                // The post blocks, so state is checked again before recording that the round is
                // open.
                if (closed || run.abandoned || run.failure != null || jobs.get(run.requestId) != job) {
                    return;
                }
                job.opened = true;
                job.attempts = 0;
                job.nextAttemptNanos = 0L;
                // A finished round goes straight on to submission, so QUEUED is sent only for
                // rounds still in play.
                if (!job.finished) {
                    emitStatus(run, "QUEUED");
                }
            }
            if (!job.finished || closed || run.abandoned || jobs.get(run.requestId) != job) {
                return;
            }
            emitStatus(run, "VERIFYING");
            JsonObject body;
            // The submit body is built under the run monitor so it reflects a consistent command
            // list.
            synchronized (run) {
                body = request("solo_submit", run);
                body.addProperty("end_tick", run.endTick);
                body.add("commands", commands(run));
            }
            JsonObject response = post(body);
            requireProtocolAndRun(response, run);
            // Only a JSON boolean true counts as accepted; a missing field or a string means
            // rejected.
            boolean accepted = booleanValue(response, "accepted", false);
            String error = accepted ? "" : errorCode(response, "journal_rejected");
            Result result = new Result(
                run.requestId,
                run.mode,
                accepted,
                booleanValue(response, "stored", false),
                nonnegative(response, "best_score"),
                nonnegative(response, "score"),
                nonnegative(response, "lines"),
                nonnegative(response, "elapsed_ms"),
                error
            );
            if (!accepted) {
                synchronized (run) {
                    run.failure = error;
                }
            }
            // The file is deleted or renamed before listeners hear the outcome.
            retire(job, !accepted);
            emitStatus(run, accepted ? "ACCEPTED" : "REJECTED");
            emitResult(result);
        } catch (RemoteFailure remote) {
            // Retryable remote failures back off with status UNAVAILABLE or OFFLINE; others fail
            // the run permanently and report it rejected.
            if (remote.retry) {
                retry(job, remote.unavailable ? "UNAVAILABLE" : "OFFLINE");
            } else {
                synchronized (run) {
                    run.failure = remote.code;
                }
                retire(job, true);
                emitStatus(run, "REJECTED");
                emitResult(rejected(run, remote.code));
            }
        } catch (InterruptedException interrupted) {
            // Reached when shutdownNow interrupts the send; the flag is restored and the job left
            // unchanged.
            Thread.currentThread().interrupt();
        } catch (IOException network) {
            // Network errors, timeouts, oversized bodies and non-object 200 responses all back off
            // as OFFLINE.
            retry(job, "OFFLINE");
        } catch (RuntimeException unavailable) {
            // Other runtime errors, such as a malformed number in the response, back off as
            // UNAVAILABLE.
            retry(job, "UNAVAILABLE");
        }
    }

    private JsonObject post(JsonObject body) throws IOException, InterruptedException, RemoteFailure {
        HttpRequest request = HttpRequest.newBuilder(endpoint)
            .timeout(Duration.ofSeconds(12L))
            .header("Content-Type", "application/json; charset=utf-8")
            .header("Accept", "application/json")
            .header("apikey", apiKey)
            .header("X-Tetris-Player-Proof", ownerProof)
            .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
            .build();
        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        byte[] bytes;
        try (InputStream input = response.body()) {
            // Reading one byte past the 1,000,000-byte cap shows whether the body was longer.
            bytes = input.readNBytes(1_000_001);
        }
        if (bytes.length > 1_000_000) {
            throw new IOException("Solo response exceeds limit");
        }
        JsonObject json = null;
        // Parse errors are ignored so non-JSON error pages still produce a code such as http_503.
        try {
            JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) {
                json = parsed.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
        }
        if (response.statusCode() != 200) {
            int status = response.statusCode();
            String code = json == null ? "http_" + status : errorCode(json, "http_" + status);
            // 5xx, 408, 429, 401, 404, 426, 403 unless the code is banned, and 409 with
            // retry_request are retried; for example a 400, a 403 banned or a 409 with another
            // code ends the round.
            boolean retry = status >= 500 || status == 408 || status == 429
                || status == 401
                || (status == 403 && !"banned".equals(code))
                || status == 404 || status == 426
                || (status == 409 && "retry_request".equals(code));
            throw new RemoteFailure(
                code,
                retry,
                status == 401 || status == 403 || status == 404 || status == 426
            );
        }
        if (json == null) {
            throw new IOException("Invalid solo response");
        }
        return json;
    }

    private void requireProtocolAndRun(JsonObject response, Run run) throws RemoteFailure {
        try {
            // A missing or different protocol, or a run_id other than this round's, becomes a
            // retryable server_update_required rather than a rejection.
            if (boundedInteger(response.get("protocol"), PROTOCOL) != PROTOCOL
                || !run.requestId.equals(response.get("run_id").getAsString())) {
                throw new IllegalArgumentException("Unexpected solo protocol");
            }
        } catch (RuntimeException invalid) {
            throw new RemoteFailure("server_update_required", true, true);
        }
    }

    private void retry(Job job, String status) {
        if (closed || job.run.abandoned || jobs.get(job.run.requestId) != job) {
            return;
        }
        // attempts stops at 6; the delay is 2 shifted left by attempts - 1, capped at 30, giving
        // 2, 4, 8, 16, 30 and 30 seconds.
        job.attempts = Math.min(6, job.attempts + 1);
        long delaySeconds = Math.min(30L, 2L << Math.min(4, job.attempts - 1));
        job.nextAttemptNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(delaySeconds);
        emitStatus(job.run, status);
    }

    private static JsonObject request(String action, Run run) {
        // Fields shared by solo_open, solo_submit and the stored journal.
        JsonObject body = new JsonObject();
        body.addProperty("protocol", PROTOCOL);
        body.addProperty("action", action);
        body.addProperty("request_id", run.requestId);
        body.addProperty("rules", RULES);
        body.addProperty("seed", run.seed);
        body.addProperty("mode", run.mode);
        return body;
    }

    private static JsonObject journal(Run run) {
        // The stored form adds format, owner and player name to the submit body so it can be
        // reloaded and resubmitted without the original Run.
        JsonObject body = request("solo_submit", run);
        body.addProperty("format", 1);
        body.addProperty("owner_id", run.ownerId);
        body.addProperty("player_name", run.playerName);
        body.addProperty("end_tick", run.endTick);
        body.add("commands", commands(run));
        return body;
    }

    private static JsonArray commands(Run run) {
        JsonArray array = new JsonArray();
        for (Command command : run.commands) {
            // Each input becomes a [tick, kind code] pair; a hard drop at tick 250 is [250, 3].
            JsonArray pair = new JsonArray();
            pair.add(command.tick);
            pair.add(command.kind);
            array.add(pair);
        }
        return array;
    }

    private void persist(String requestId, JsonObject journal) throws IOException {
        byte[] bytes = journal.toString().getBytes(StandardCharsets.UTF_8);
        // Oversized journals fail before the directory is touched, which finish reports as
        // journal_storage_unavailable.
        if (bytes.length > MAX_FILE_BYTES) {
            throw new IOException("Journal exceeds limit");
        }
        synchronized (DIRECTORY_LOCK) {
            ensureDirectory();
            Path destination = journalPath(requestId);
            int count = 0;
            long total = 0L;
            // Pending .json and quarantined .json.invalid files both count toward the byte total,
            // but only .json files count toward the file limit.
            try (Stream<Path> files = Files.list(directory)) {
                for (Path file : (Iterable<Path>) files.filter(candidate -> {
                    String name = candidate.getFileName().toString();
                    return name.endsWith(".json") || name.endsWith(".json.invalid");
                })::iterator) {
                    // The destination is skipped so rewriting the same round does not count
                    // against itself.
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || file.equals(destination)) {
                        continue;
                    }
                    if (file.getFileName().toString().endsWith(".json")) {
                        count++;
                    }
                    total += Files.size(file);
                    // With 64 other pending files the check trips when the 64th is counted; it
                    // also trips once existing bytes plus this journal pass 64 MiB.
                    if (count >= MAX_PENDING_FILES || total + bytes.length > MAX_PENDING_BYTES) {
                        throw new IOException("Journal storage is full");
                    }
                }
            }
            if (Files.isSymbolicLink(destination)) {
                throw new IOException("Unsafe journal path");
            }
            // The temporary file sits in the same directory so the atomic move stays within one
            // file system.
            Path temporary = Files.createTempFile(directory, requestId + ".", ".tmp");
            try {
                Files.write(temporary, bytes, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                try (FileChannel file = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                    // force(true) flushes content and metadata before the rename makes the file
                    // visible under its final name.
                    file.force(true);
                }
                Files.move(
                    temporary,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                );
            } finally {
                // After a successful move the temporary path no longer exists; after a failure
                // this removes the partial file.
                Files.deleteIfExists(temporary);
            }
        }
    }

    private void loadPending() {
        if (closed) {
            return;
        }
        try {
            List<Path> candidates;
            synchronized (DIRECTORY_LOCK) {
                ensureDirectory();
                // Names are sorted and only the first 64 are taken, so the load order is the same
                // between starts.
                try (Stream<Path> files = Files.list(directory)) {
                    candidates = files
                        .filter(candidate -> candidate.getFileName().toString().endsWith(".json"))
                        .filter(candidate -> Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                        .sorted().limit(MAX_PENDING_FILES)
                        .toList();
                }
            }
            long loadedBytes = 0L;
            for (Path path : candidates) {
                if (closed) {
                    return;
                }
                // Each file is checked again under the lock because it may have been moved or
                // removed since the listing.
                synchronized (DIRECTORY_LOCK) {
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    if (Files.size(path) > MAX_FILE_BYTES) {
                        quarantine(path);
                        continue;
                    }
                    byte[] bytes;
                    try (InputStream input = Files.newInputStream(path)) {
                        bytes = input.readNBytes(MAX_FILE_BYTES + 1);
                    }
                    // Every file read counts, including ones skipped for another owner; past 64
                    // MiB the rest wait for a later start.
                    loadedBytes += bytes.length;
                    if (loadedBytes > MAX_PENDING_BYTES) {
                        break;
                    }
                    if (bytes.length > MAX_FILE_BYTES) {
                        quarantine(path);
                        continue;
                    }
                    try {
                        JsonObject json = JsonParser
                            .parseString(new String(bytes, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                        // Files belonging to another owner are left untouched.
                        if (!ownerId.equals(json.get("owner_id").getAsString())) {
                            continue;
                        }
                        Run run = parseJournal(path, json);
                        if (jobs.size() >= MAX_PENDING_FILES) {
                            break;
                        }
                        Job job = new Job(run);
                        job.finished = true;
                        // The result is ignored; a duplicate id or a full map just skips this
                        // file.
                        registerJob(job);
                    } catch (RuntimeException invalid) {
                        // Unparseable or invalid journals are renamed to .invalid so they are not
                        // retried at each start.
                        quarantine(path);
                    }
                }
            }
            // QUEUED is sent with no run id, since several reloaded rounds may be waiting.
            if (jobs.values().stream().anyMatch(pending -> pending.finished)) {
                emitStatus("QUEUED");
                wake();
            }
        } catch (IOException | RuntimeException storage) {
            emitStatus("UNAVAILABLE");
        }
    }

    private Run parseJournal(Path path, JsonObject json) {
        String id = json.get("request_id").getAsString();
        // The file name must equal the request_id in its content, and the stored versions must
        // match the current constants.
        if (!journalPath(id).equals(path)
            || boundedInteger(json.get("format"), 1L) != 1L
            || boundedInteger(json.get("protocol"), PROTOCOL) != PROTOCOL
            || boundedInteger(json.get("rules"), RULES) != RULES) {
            throw new IllegalArgumentException("Invalid journal version");
        }
        String mode = json.get("mode").getAsString();
        if (!MODES.contains(mode)) {
            throw new IllegalArgumentException("Invalid journal mode");
        }
        // seed and end_tick go through the same bounds the live API enforces.
        long seed = boundedInteger(json.get("seed"), 0xFFFF_FFFFL);
        long endTick = boundedInteger(json.get("end_tick"), MAX_END_TICK);
        Run run = new Run(
            this,
            id,
            ownerId,
            mode,
            sanitizeName(json.get("player_name").getAsString()),
            seed
        );
        JsonArray commands = json.getAsJsonArray("commands");
        if (commands.size() > MAX_COMMANDS) {
            throw new IllegalArgumentException("Too many journal inputs");
        }
        long previous = 0L;
        for (JsonElement item : commands) {
            JsonArray pair = item.getAsJsonArray();
            if (pair.size() != 2) {
                throw new IllegalArgumentException("Invalid journal input");
            }
            // Each tick must lie within 0..end_tick and each kind code within 0..8.
            long tick = boundedInteger(pair.get(0), endTick);
            int kind = (int) boundedInteger(pair.get(1), KINDS.size() - 1);
            if (tick < previous) {
                throw new IllegalArgumentException("Unordered journal inputs");
            }
            run.commands.add(new Command(tick, kind));
            previous = tick;
        }
        // lastTick is the last input tick, or 0 when there are no inputs.
        run.lastTick = previous;
        run.endTick = endTick;
        run.finished = true;
        return run;
    }

    private void retire(Job job, boolean rejected) {
        // Conditional removal leaves a newer job registered under the same id in place.
        jobs.remove(job.run.requestId, job);
        // Unfinished jobs have no file to clean up.
        if (!job.finished) {
            return;
        }
        try {
            synchronized (DIRECTORY_LOCK) {
                ensureDirectory();
                Path path = journalPath(job.run.requestId);
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    if (rejected) {
                        quarantine(path);
                    } else {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void quarantine(Path path) throws IOException {
        synchronized (DIRECTORY_LOCK) {
            ensureDirectory();
            // Only regular files directly inside the journal directory are moved.
            if (!path.toAbsolutePath().normalize().getParent().equals(directory)
                || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            Path target = path.resolveSibling(path.getFileName().toString() + ".invalid");
            // A previously quarantined copy of the same round is overwritten.
            Files.move(path, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void ensureDirectory() throws IOException {
        Files.createDirectories(directory);
        // Comparing with the real path also rejects a directory reached through a symbolic link in
        // any parent.
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
            || !directory.toRealPath().equals(directory)) {
            throw new IOException("Unsafe journal directory");
        }
    }

    private Path journalPath(String id) {
        // Only the canonical lowercase form passes; 1-1-1-1-1 parses but prints differently, so it
        // is refused.
        if (!UUID.fromString(id).toString().equals(id)) {
            throw new IllegalArgumentException("Invalid journal ID");
        }
        Path path = directory.resolve(id + ".json").normalize();
        // The resolved file must sit directly inside the directory.
        if (!path.getParent().equals(directory)) {
            throw new IllegalArgumentException("Unsafe journal name");
        }
        return path;
    }

    private void requireOwned(Run run) {
        // A run from another client instance, or null, is refused.
        if (run == null || run.client != this) {
            throw new IllegalArgumentException("Foreign journal run");
        }
    }

    private void emitStatus(String status) {
        dispatch(() -> onStatus.accept(new Status("", status)));
    }

    private void emitStatus(Run run, String status) {
        dispatch(() -> onStatus.accept(new Status(run.requestId, status)));
    }

    private void emitResult(Result result) {
        dispatch(() -> onResult.accept(result));
    }

    private void dispatch(Runnable callback) {
        // Callbacks are queued on the worker and dropped once closed; a listener exception is
        // swallowed so it cannot stop the worker, but a slow listener delays network work on the
        // same thread.
        if (closed) {
            return;
        }
        try {
            worker.execute(() -> {
                if (!closed) {
                    try {
                        callback.run();
                    } catch (RuntimeException ignored) {
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static Result rejected(Run run, String code) {
        // Elapsed time is the end tick clamped to 0..4,320,000 times 10 ms; an end tick of 1,234
        // gives 12,340 ms.
        return new Result(run.requestId, run.mode, false, false, 0L, 0L, 0L,
            Math.max(0L, Math.min(MAX_END_TICK, run.endTick)) * TICK_MILLIS, code);
    }

    private static boolean booleanValue(JsonObject json, String name, boolean fallback) {
        JsonElement value = json.get(name);
        // Only a JSON boolean is read; a string "true" gives the fallback.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
            ? value.getAsBoolean() : fallback;
    }

    private static long nonnegative(JsonObject json, String name) {
        JsonElement value = json.get(name);
        // A missing field gives 0; a present non-integer throws IllegalArgumentException, which
        // process handles as a retry.
        return value == null ? 0L : boundedInteger(value, Long.MAX_VALUE);
    }

    private static long boundedInteger(JsonElement value, long maximum) {
        // Accepts JSON numbers only; quoted numbers are refused.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected journal integer");
        }
        String decimal = value.getAsString();
        // One to nineteen digits only, so signs, decimals and exponents such as 1e3 fail; a
        // 19-digit value above Long.MAX_VALUE makes parseLong throw NumberFormatException.
        if (!decimal.matches("[0-9]{1,19}")) {
            throw new IllegalArgumentException("Expected journal integer");
        }
        long parsed = Long.parseLong(decimal);
        if (parsed > maximum) {
            throw new IllegalArgumentException("Journal integer exceeds limit");
        }
        return parsed;
    }

    private static String errorCode(JsonObject json, String fallback) {
        try {
            String value = json.get("error").getAsString();
            // A missing, non-string or off-pattern error field gives the fallback, so server text
            // is used only as a short code.
            return value.matches("[a-zA-Z0-9_:-]{1,80}") ? value : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String sanitizeName(String name) {
        if (name == null || name.isBlank()) {
            return "Player";
        }
        // Control characters are removed before stripping and the result is cut to 32 characters;
        // "  Ann\n " becomes "Ann", and a blank result becomes "Player".
        String clean = name.replaceAll("[\\p{Cntrl}]", "").strip();
        if (clean.isEmpty()) {
            return "Player";
        }
        return clean.substring(0, Math.min(clean.length(), 32));
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return value;
    }

    private static final class RemoteFailure extends Exception {
        /**
         * code is the error reported on permanent failure; retry selects backoff; unavailable
         * picks UNAVAILABLE over OFFLINE as the status while retrying.
         */
        private final String code;
        private final boolean retry;
        private final boolean unavailable;

        private RemoteFailure(String code, boolean retry, boolean unavailable) {
            this.code = code;
            this.retry = retry;
            this.unavailable = unavailable;
        }
    }
}
