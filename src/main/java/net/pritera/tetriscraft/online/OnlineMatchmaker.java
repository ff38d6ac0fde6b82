/*
 * Drives a client session with an HTTPS matchmaking endpoint: public queueing, private-room
 * reservation, requeue after a match, and advancing to the next round. Each public lifecycle call
 * bumps a generation counter under lifecycleLock, records the action to send, and calls poll. poll
 * builds a hand-written JSON body and posts it asynchronously, and the reply is parsed with
 * regular expressions into a Snapshot or PrivateSnapshot for the supplied callbacks. Only one
 * request runs at a time: requestFinished releases that slot and replays any action recorded
 * meanwhile, and replies whose generation no longer matches are dropped. A daemon thread re-polls
 * every five seconds while joined.
 */
package net.pritera.tetriscraft.online;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Talks to the matchmaking endpoint. At most one request is in flight at a time. */
public final class OnlineMatchmaker implements AutoCloseable {

    /**
     * Each constant pairs the value sent and parsed in the JSON "mode" field with the text shown
     * in queue messages.
     */
    public enum Mode {
        STANDARD("standard", "STANDARD"),
        GARBAGE("garbage", "GARBAGE"),
        FORTY_LINES("lines", "40 LINES");

        private final String wireValue;
        private final String label;

        Mode(String wireValue, String label) {
            this.wireValue = wireValue;
            this.label = label;
        }

        public String wireValue() {
            return this.wireValue;
        }

        public String label() {
            return this.label;
        }

        /**
         * Matches case-sensitively and falls back to STANDARD for null or unrecognised values; for
         * example "lines" gives FORTY_LINES, while "LINES" or a missing field gives STANDARD.
         */
        public static Mode fromWireValue(String value) {
            for (Mode mode : values()) {
                if (mode.wireValue.equals(value)) {
                    return mode;
                }
            }

            return STANDARD;
        }
    }

    /** Maximum online players on the connected server. */
    public static final int MAX_SERVER_PLAYERS = 20;
    /** Each 1v1 match occupies two online players. */
    public static final int PLAYERS_PER_MATCH = 2;

    /**
     * Used both as the connect timeout of the HTTP client and as the per-request timeout in poll.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Interval between heartbeat polls; the first heartbeat also waits one full period after
     * scheduling.
     */
    private static final long HEARTBEAT_PERIOD_SECONDS = 5;

    private final HttpClient httpClient;
    private final URI endpoint;
    private final String publishableKey;
    /**
     * When true, request bodies carry "protocol":3, each request needs the captured proof header,
     * and a reply without protocol 3 is handled as an update-required error.
     */
    private final boolean verifiedProtocol;
    /**
     * Proof and player id are read once in the constructor; in verified mode an empty value makes
     * later joins or requests report the identity error instead of retrying the read.
     */
    private final String profileProof;
    private final String profilePlayerId;
    /**
     * Reply callbacks run while lifecycleLock is held, on whichever thread completes the HTTP
     * future; onError can also run synchronously on the calling thread for identity failures.
     */
    private final Consumer<Snapshot> onSnapshot;
    private final Consumer<PrivateSnapshot> onPrivateSnapshot;
    private final Consumer<String> onError;
    private final ScheduledExecutorService executor;
    /**
     * Guards every lifecycle transition and the fields that change with it; pendingLifecycleAction
     * is only read or written while holding it.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Enforces a single outstanding request: poll skips sending while this is set, and
     * requestFinished clears it before replaying whatever action was recorded meanwhile.
     */
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private final AtomicBoolean heartbeatScheduled = new AtomicBoolean(false);
    /**
     * The Pending flags mark that a requeue or next-round request is being sent and pause
     * heartbeats; the Requested flags stay set until the server acknowledges, so heartbeat and
     * refreshNow resend that action instead of a plain heartbeat.
     */
    private final AtomicBoolean requeuePending = new AtomicBoolean(false);
    private final AtomicBoolean requeueRequested = new AtomicBoolean(false);
    private final AtomicBoolean nextRoundPending = new AtomicBoolean(false);
    private final AtomicBoolean nextRoundRequested = new AtomicBoolean(false);
    private volatile boolean closed;
    private volatile boolean joined;
    private volatile boolean leaveRequested;
    private volatile SessionKind sessionKind = SessionKind.NONE;
    private volatile String playerId = "";
    private volatile String playerName = "Player";
    private volatile Mode mode = Mode.STANDARD;
    private volatile String privateRoomCode = "";
    private volatile int privateRoomLimit;
    private volatile String requeueMatchId = "";
    private volatile String nextRoundMatchId = "";
    private volatile String nextRoundRoom = "";
    private volatile long nextRoundRevision;
    /**
     * Incremented by beginLifecycle and close; each request carries the value at send time, and
     * any reply or failure tagged with an older value is ignored.
     */
    private volatile long lifecycleGeneration;
    /**
     * Lifecycle action still owed to the server; poll sends it in place of whatever action it was
     * asked for and clears it once it goes out.
     */
    private String pendingLifecycleAction;
    private volatile Snapshot lastSnapshot;
    private volatile Snapshot lastNextRoundSnapshot;
    private volatile PrivateSnapshot lastPrivateSnapshot;
    /**
     * A value of -1 marks that the matching snapshot does not belong to the current lifecycle.
     */
    private volatile long lastSnapshotGeneration = -1;
    private volatile long lastNextRoundGeneration = -1;
    private volatile long lastPrivateSnapshotGeneration = -1;

    public OnlineMatchmaker(
            URI endpoint,
            String publishableKey,
            Consumer<Snapshot> onSnapshot,
            Consumer<PrivateSnapshot> onPrivateSnapshot,
            Consumer<String> onError) {
        // Defaults to the verified protocol.
        this(endpoint, publishableKey, true, onSnapshot, onPrivateSnapshot, onError);
    }

    /** Creates a matchmaker with an explicit choice of the verified protocol. */
    public OnlineMatchmaker(
            URI endpoint,
            String publishableKey,
            boolean verifiedProtocol,
            Consumer<Snapshot> onSnapshot,
            Consumer<PrivateSnapshot> onPrivateSnapshot,
            Consumer<String> onError) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        // A relative URI has a null scheme and is rejected here as well.
        if (!"https".equalsIgnoreCase(endpoint.getScheme())) {
            throw new IllegalArgumentException("Matchmaking requires HTTPS");
        }

        this.publishableKey = requireText(publishableKey, "publishableKey");
        this.verifiedProtocol = verifiedProtocol;
        String capturedProof = "";
        String capturedId = "";
        // An IllegalStateException from either read leaves both values empty instead of failing
        // construction; the missing identity surfaces later through onError.
        if (verifiedProtocol) {
            try {
                synchronized (VerifiedGameClient.class) {
                    capturedProof = VerifiedGameClient.proof();
                    capturedId = VerifiedGameClient.playerId();
                }
            } catch (IllegalStateException ignored) {
            }
        }
        this.profileProof = capturedProof;
        this.profilePlayerId = capturedId;
        this.onSnapshot = Objects.requireNonNull(onSnapshot, "onSnapshot");
        this.onPrivateSnapshot = Objects.requireNonNull(onPrivateSnapshot, "onPrivateSnapshot");
        this.onError = Objects.requireNonNull(onError, "onError");
        this.httpClient = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();
        // One daemon thread runs the heartbeat so the scheduler never keeps the JVM alive; HTTP
        // replies arrive on the client's own threads.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tetriscraft-matchmaking");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void join(String newPlayerId, String newPlayerName, Mode newMode) {
        final long requestGeneration;

        // Identity is resolved first; if the verified id is missing, usePlayerIdentity has already
        // reported the error and no new lifecycle starts.
        synchronized (this.lifecycleLock) {
            if (this.closed || !usePlayerIdentity(newPlayerId)) {
                return;
            }

            // Starting a new lifecycle drops snapshots and requeue or next-round state from any
            // earlier session before the public session fields are set.
            beginLifecycle("join");
            this.playerName = sanitizeName(newPlayerName);
            this.mode = newMode == null ? Mode.STANDARD : newMode;
            this.sessionKind = SessionKind.PUBLIC;
            this.privateRoomCode = "";
            this.privateRoomLimit = 0;
            this.joined = true;
            requestGeneration = this.lifecycleGeneration;
        }

        // Runs outside the lock with the generation captured above, so if another lifecycle call
        // wins the race this poll does nothing and the newer call's request is sent instead.
        poll("join", requestGeneration);
        // Only the first call ever schedules the task; later joins reuse it.
        scheduleHeartbeat();
    }

    public void reservePrivateRoom(String newPlayerId, String newPlayerName, String roomCode,
                                   int requestedRoomLimit, Mode newMode) {
        final long requestGeneration;

        synchronized (this.lifecycleLock) {
            if (this.closed || !usePlayerIdentity(newPlayerId)) {
                return;
            }

            // Validated before beginLifecycle, so a blank code throws without starting a new
            // lifecycle; a code such as " ab12 " is sent as "AB12".
            this.privateRoomCode = requireText(roomCode, "roomCode").toUpperCase(Locale.ROOT);
            beginLifecycle("private_join");
            this.playerName = sanitizeName(newPlayerName);
            // Negative limits are clamped to 0.
            this.privateRoomLimit = Math.max(0, requestedRoomLimit);
            this.mode = newMode == null ? Mode.STANDARD : newMode;
            this.sessionKind = SessionKind.PRIVATE;
            this.joined = true;
            requestGeneration = this.lifecycleGeneration;
        }

        poll("private_join", requestGeneration);
        scheduleHeartbeat();
    }

    public void refreshNow() {
        synchronized (this.lifecycleLock) {
            if (this.joined && !this.closed) {
                // Chooses the action with the same priority as heartbeat (next round, then
                // requeue, then the session heartbeat) but without heartbeat's pause while such a
                // request is pending; poll still applies its in-flight and pending checks.
                poll(this.nextRoundRequested.get() ? "next_round" : this.requeueRequested.get() ? "requeue" : this.sessionKind == SessionKind.PRIVATE ? "private_heartbeat" : "heartbeat", this.lifecycleGeneration);
            }
        }
    }

    public void leave() {
        final String action;
        final long requestGeneration;

        synchronized (this.lifecycleLock) {
            if (!this.joined) {
                return;
            }

            // The leave action matches the session kind, so a private room is released with
            // private_leave.
            action = this.sessionKind == SessionKind.PRIVATE ? "private_leave" : "leave";
            // beginLifecycle bumps the generation, so any reply still in flight for the old
            // session is discarded; clearing joined blocks every non-leave action, while poll
            // still lets the leave itself through.
            beginLifecycle(action);
            this.joined = false;
            this.leaveRequested = true;
            requestGeneration = this.lifecycleGeneration;
        }

        poll(action, requestGeneration);
    }

    /** Keeps the same local player in the same server and enters the next queue. */
    public boolean requeue(String matchId) {
        final long requestGeneration;

        synchronized (this.lifecycleLock) {
            // Only a joined public session can requeue; other states return false without sending
            // anything, whereas a blank matchId throws.
            if (!this.joined || this.closed || this.sessionKind != SessionKind.PUBLIC) {
                return false;
            }

            String requestedMatchId = requireText(matchId, "matchId");
            beginLifecycle("requeue");
            this.requeueMatchId = requestedMatchId;
            // Both flags are set so heartbeats pause now and, if the request fails, later
            // heartbeats resend requeue until a successful reply clears requeueRequested.
            this.requeuePending.set(true);
            this.requeueRequested.set(true);
            requestGeneration = this.lifecycleGeneration;
        }

        poll("requeue", requestGeneration);
        return true;
    }

    /**
     * Advances exactly one completed round.  A repeated request is idempotent.
     */
    public boolean nextRound(String matchId, long roundRevision) {
        String requestedMatchId = requireText(matchId, "matchId");
        // Revision must be at least 1 and below Long.MAX_VALUE, because the reply is checked
        // against nextRoundRevision + 1 and the maximum would overflow.
        if (roundRevision < 1L || roundRevision == Long.MAX_VALUE) {
            throw new IllegalArgumentException("roundRevision must be a positive completed round revision");
        }
        final long requestGeneration;

        synchronized (this.lifecycleLock) {
            if (!this.joined || this.closed || this.sessionKind != SessionKind.PUBLIC) {
                return false;
            }
            // A second call for the same match and revision while the first is unacknowledged
            // returns true without starting a new lifecycle or request.
            if (this.nextRoundRequested.get() && requestedMatchId.equals(this.nextRoundMatchId)
                    && roundRevision == this.nextRoundRevision) {
                return true;
            }

            // Read before beginLifecycle clears lastSnapshot; the room is remembered only when the
            // last snapshot is for this match, and a blank room later accepts any room in the
            // reply.
            String currentRoom = this.lastSnapshot != null
                    && requestedMatchId.equals(this.lastSnapshot.matchId())
                    ? this.lastSnapshot.realtimeRoom()
                    : "";
            beginLifecycle("next_round");
            this.nextRoundMatchId = requestedMatchId;
            this.nextRoundRoom = currentRoom;
            this.nextRoundRevision = roundRevision;
            this.nextRoundPending.set(true);
            this.nextRoundRequested.set(true);
            requestGeneration = this.lifecycleGeneration;
        }

        poll("next_round", requestGeneration);
        return true;
    }

    /**
     * Compares by identity: a snapshot counts only if it is the very object last delivered in the
     * current generation, so one delivered before a newer reply or before a later join, leave,
     * requeue or next round returns false.
     */
    public boolean isCurrentSnapshot(Snapshot snapshot) {
        return !this.closed && snapshot != null && (
                snapshot == this.lastSnapshot && this.lastSnapshotGeneration == this.lifecycleGeneration
                || snapshot == this.lastNextRoundSnapshot
                        && this.lastNextRoundGeneration == this.lifecycleGeneration);
    }

    /**
     * Same identity-and-generation rule for the last private-room reply.
     */
    public boolean isCurrentPrivateSnapshot(PrivateSnapshot snapshot) {
        return !this.closed && snapshot != null && snapshot == this.lastPrivateSnapshot
                && this.lastPrivateSnapshotGeneration == this.lifecycleGeneration;
    }

    /**
     * Called with lifecycleLock held; resets all per-session reply and request state so nothing
     * from the previous lifecycle can be matched against the new generation.
     */
    private void beginLifecycle(String action) {
        this.lifecycleGeneration++;
        this.pendingLifecycleAction = action;
        this.lastSnapshot = null;
        this.lastNextRoundSnapshot = null;
        this.lastPrivateSnapshot = null;
        this.lastPrivateSnapshotGeneration = -1;
        this.lastSnapshotGeneration = -1;
        this.lastNextRoundGeneration = -1;
        this.leaveRequested = false;
        this.requeuePending.set(false);
        this.requeueRequested.set(false);
        this.requeueMatchId = "";
        clearNextRoundRequest();
    }

    private void clearNextRoundRequest() {
        this.nextRoundPending.set(false);
        this.nextRoundRequested.set(false);
        this.nextRoundMatchId = "";
        this.nextRoundRoom = "";
        this.nextRoundRevision = 0L;
    }

    /**
     * Runs on the scheduler thread; it stays idle while not joined or once closed, and skips a
     * tick while a requeue or next-round request is pending so periodic polls do not interleave
     * with it.
     */
    private void heartbeat() {
        synchronized (this.lifecycleLock) {
            if (this.joined && !this.closed && !this.requeuePending.get()
                    && !this.nextRoundPending.get()) {
                poll(this.nextRoundRequested.get() ? "next_round"
                        : this.requeueRequested.get() ? "requeue"
                        : this.sessionKind == SessionKind.PRIVATE ? "private_heartbeat" : "heartbeat", this.lifecycleGeneration);
            }
        }
    }

    private void scheduleHeartbeat() {
        synchronized (this.lifecycleLock) {
            // heartbeatScheduled is never cleared, so the task is created once and keeps ticking
            // after leave, doing nothing until the next join.
            if (!this.closed && this.heartbeatScheduled.compareAndSet(false, true)) {
                this.executor.scheduleAtFixedRate(this::heartbeat, HEARTBEAT_PERIOD_SECONDS,
                        HEARTBEAT_PERIOD_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Captured under the lock so the reply is judged against the generation, action and session
     * kind in force when the request was built.
     */
    private record GatewayRequest(long generation, String action, SessionKind kind, String body) {
    }

    /**
     * Leave actions are the only ones sent after close or after joined is cleared.
     */
    private static boolean isLeaveAction(String action) {
        return "leave".equals(action) || "private_leave".equals(action);
    }

    /** Sends one request, then immediately replays the newest pending lifecycle state. */
    private void poll(String requestedAction, long expectedGeneration) {
        final GatewayRequest work;

        synchronized (this.lifecycleLock) {
            // A newer lifecycle call has started; its own poll or a later requestFinished sends
            // the right request.
            if (expectedGeneration != this.lifecycleGeneration) {
                return;
            }

            // A recorded lifecycle action wins over the requested one; for example, if join's
            // request was skipped because another was in flight, the next poll sends join instead
            // of heartbeat.
            String action = this.pendingLifecycleAction == null ? requestedAction : this.pendingLifecycleAction;
            // Nothing is sent without a player id; apart from leave actions, nothing is sent after
            // close or when not joined, and while a requeue or next-round request is pending only
            // that action may go out.
            if (this.closed && !isLeaveAction(action) || this.playerId.isBlank()
                    || !this.joined && !isLeaveAction(action)
                    || this.requeuePending.get() && !"requeue".equals(action)
                            && !isLeaveAction(action)
                    || this.nextRoundPending.get() && !"next_round".equals(action)
                            && !isLeaveAction(action)) {
                return;
            }
            // If a request is already out, this one is skipped; a lifecycle action stays in
            // pendingLifecycleAction and requestFinished replays it when the current request
            // completes.
            if (!this.requestInFlight.compareAndSet(false, true)) {
                return;
            }

            if (action.equals(this.pendingLifecycleAction)) {
                this.pendingLifecycleAction = null;
            }
            // Resending requeue or next_round from a heartbeat or refreshNow sets the pending flag
            // again so heartbeats pause until it finishes.
            if ("requeue".equals(action)) {
                this.requeuePending.set(true);
            }
            if ("next_round".equals(action)) {
                this.nextRoundPending.set(true);
            }

            // match_id is filled only for next_round and requeue, and round_revision only for
            // next_round; other actions send an empty id and 0.
            String requestMatchId = "next_round".equals(action) ? this.nextRoundMatchId
                    : "requeue".equals(action) ? this.requeueMatchId : "";
            // The body is built by hand: strings go through escapeJson, while the mode value and
            // the numbers are inserted directly, so a verified join in 40 lines mode carries
            // "protocol":3, "action":"join" and "mode":"lines".
            String json = "{"
                    + (this.verifiedProtocol ? "\"protocol\":3," : "")
                    + "\"action\":\"" + escapeJson(action) + "\","
                    + "\"player_id\":\"" + escapeJson(this.playerId) + "\","
                    + "\"player_name\":\"" + escapeJson(this.playerName) + "\","
                    + "\"mode\":\"" + this.mode.wireValue() + "\","
                    + "\"room_code\":\"" + escapeJson(this.privateRoomCode) + "\","
                    + "\"room_limit\":" + this.privateRoomLimit + ","
                    + "\"match_id\":\"" + escapeJson(requestMatchId) + "\","
                    + "\"round_revision\":" + ("next_round".equals(action) ? this.nextRoundRevision : 0L)
                    + "} ";

            work = new GatewayRequest(this.lifecycleGeneration, action, this.sessionKind, json);
        }

        // The publishable key is sent both as the apikey header and as a bearer token.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(this.endpoint)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .header("apikey", this.publishableKey)
                .header("Authorization", "Bearer " + this.publishableKey);

        if (this.verifiedProtocol) {
            try {
                // An empty proof takes the same path as a thrown IllegalStateException: the
                // session is marked not joined, and onError fires only if this request still
                // belongs to the current generation.
                if (this.profileProof.isEmpty()) {
                    throw new IllegalStateException("Profile credential unavailable");
                }
                requestBuilder.header("X-Tetris-Player-Proof", this.profileProof);
            } catch (IllegalStateException identityProblem) {
                synchronized (this.lifecycleLock) {
                    if (!this.closed && work.generation() == this.lifecycleGeneration) {
                        this.joined = false;
                        this.onError.accept("Cannot load or save the verified player identity");
                    }
                }
                // Still needed on this path to release the in-flight slot and replay any pending
                // action, since no HTTP request will complete.
                requestFinished(work);
                return;
            }
        }

        HttpRequest request = requestBuilder
                .POST(HttpRequest.BodyPublishers.ofString(work.body()))
                .build();

        // The reply is handled asynchronously under lifecycleLock; exceptionally and then
        // whenComplete follow, so requestFinished runs after success, failure or a discarded
        // reply.
        this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    synchronized (this.lifecycleLock) {
                        // Replies for a closed matchmaker or an older generation are dropped, and
                        // non-leave replies are ignored once the session has left.
                        if (this.closed || work.generation() != this.lifecycleGeneration) {
                            return;
                        }
                        if (!isLeaveAction(work.action()) && !this.joined) {
                            return;
                        }

                        // Non-2xx statuses go to reportServerError with the raw body.
                        if (response.statusCode() < 200 || response.statusCode() >= 300) {
                            reportServerError(work, response.statusCode(), response.body());
                            return;
                        }

                        // A verified reply without "protocol": 3 reads as 0 and is handled as HTTP
                        // 426 with update_required.
                        if (this.verifiedProtocol
                                && getJsonInt(response.body(), "protocol") != 3) {
                            reportServerError(work, 426, "{\"error\":\"update_required\"}");
                            return;
                        }
                        // A 2xx reply carrying a non-blank error field is treated as HTTP 400 with
                        // that body.
                        if (!getJsonString(response.body(), "error").isBlank()) {
                            reportServerError(work, 400, response.body());
                            return;
                        }

                        try {
                            // The session kind captured at send time, not the current one, decides
                            // how the body is parsed.
                            if (work.kind() == SessionKind.PRIVATE) {
                                PrivateSnapshot snapshot = PrivateSnapshot.fromJson(response.body());
                                this.lastPrivateSnapshot = snapshot;
                                this.lastPrivateSnapshotGeneration = work.generation();
                                this.onPrivateSnapshot.accept(snapshot);
                            } else {
                                // fromJson throws IllegalArgumentException for an unknown phase,
                                // which is caught below as an invalid response.
                                Snapshot snapshot = Snapshot.fromJson(response.body(), work.action());
                                if ("next_round".equals(work.action())) {
                                    // A stale round or match clears the next-round request so
                                    // heartbeats stop resending it, and no snapshot is delivered.
                                    String reason = getJsonString(response.body(), "reason");
                                    if ("stale_round".equals(reason)
                                            || "stale_match".equals(reason)) {
                                        clearNextRoundRequest();
                                        this.onError.accept("next_round_stale: The completed online round has already changed.");
                                        return;
                                    }

                                    // A rematch is valid only if it is rematch-ready for the same
                                    // match, in the remembered room when one was known, and
                                    // exactly one revision ahead; after requesting revision 4,
                                    // only a reply with revision 5 qualifies.
                                    boolean validRematch = snapshot.isRematchReady()
                                            && this.nextRoundMatchId.equals(snapshot.matchId())
                                            && (this.nextRoundRoom.isBlank()
                                                    || this.nextRoundRoom.equals(snapshot.realtimeRoom()))
                                            && snapshot.roundRevision() == this.nextRoundRevision + 1L;
                                    // && binds tighter than ||, so a match phase counts here only
                                    // when its match id differs from the one being advanced;
                                    // waiting and lobby replies always count.
                                    boolean returnedToMatchmaking = snapshot.isWaiting()
                                            || snapshot.isLobby()
                                            || snapshot.isMatchReady()
                                            && !this.nextRoundMatchId.equals(snapshot.matchId());
                                    // On a reply that is neither, the request stays requested, so
                                    // the next heartbeat sends next_round again.
                                    if (!validRematch && !returnedToMatchmaking) {
                                        this.onError.accept("Invalid next-round matchmaking response");
                                        return;
                                    }
                                    // Once accepted, the request is cleared and the reply is also
                                    // kept as lastNextRoundSnapshot for isCurrentSnapshot.
                                    clearNextRoundRequest();
                                    this.lastNextRoundSnapshot = snapshot;
                                    this.lastNextRoundGeneration = work.generation();
                                }
                                // A successful requeue reply stops heartbeats from resending
                                // requeue.
                                if ("requeue".equals(work.action())) {
                                    this.requeueRequested.set(false);
                                    this.requeueMatchId = "";
                                }
                                // Every accepted public reply, heartbeats included, replaces
                                // lastSnapshot before the callback runs.
                                this.lastSnapshot = snapshot;
                                this.lastSnapshotGeneration = work.generation();
                                this.onSnapshot.accept(snapshot);
                            }
                        } catch (IllegalArgumentException exception) {
                            // Also catches an IllegalArgumentException thrown by onSnapshot or
                            // onPrivateSnapshot, which is reported the same way.
                            this.onError.accept("Invalid matchmaking response");
                        }
                    }
                })
                .exceptionally(error -> {
                    // Reached on network failures, timeouts and any other exception thrown while
                    // handling the reply, callbacks included; only a current, open session reports
                    // it.
                    synchronized (this.lifecycleLock) {
                        if (!this.closed && work.generation() == this.lifecycleGeneration) {
                            this.onError.accept("Matchmaking connection error");
                        }
                    }
                    return null;
                })
                .whenComplete((ignored, error) -> requestFinished(work));
    }

    /**
     * Called once for each request that was sent or abandoned after taking the in-flight slot.
     */
    private void requestFinished(GatewayRequest work) {
        final String nextAction;
        final long nextGeneration;

        synchronized (this.lifecycleLock) {
            // The slot is freed for every finished request, even a stale one, so a lifecycle call
            // made meanwhile can be replayed below.
            this.requestInFlight.set(false);
            if (work.generation() == this.lifecycleGeneration) {
                if (isLeaveAction(work.action())) {
                    this.leaveRequested = false;
                }
                // The pending flags are cleared only for a current-generation request with no
                // lifecycle action still recorded, which lets heartbeats resume.
                if ("requeue".equals(work.action()) && this.pendingLifecycleAction == null) {
                    this.requeuePending.set(false);
                }
                if ("next_round".equals(work.action()) && this.pendingLifecycleAction == null) {
                    this.nextRoundPending.set(false);
                }
            }
            nextAction = this.pendingLifecycleAction;
            nextGeneration = this.lifecycleGeneration;
        }

        // Replayed outside the lock with the current generation; poll rechecks everything and may
        // skip it again.
        if (nextAction != null) {
            poll(nextAction, nextGeneration);
        }
    }

    /**
     * Called with lifecycleLock held. Without verification the supplied id is trimmed and a blank
     * one throws; with verification the supplied id is ignored in favour of the one captured at
     * construction.
     */
    private boolean usePlayerIdentity(String suppliedPlayerId) {
        if (!this.verifiedProtocol) {
            this.playerId = requireText(suppliedPlayerId, "playerId");
            return true;
        }

        try {
            if (this.profilePlayerId.isEmpty()) {
                throw new IllegalStateException("Profile credential unavailable");
            }
            this.playerId = this.profilePlayerId;
            return true;
        } catch (IllegalStateException identityProblem) {
            // The caller returns without starting a lifecycle; clearing joined also stops
            // heartbeats for the current session.
            this.joined = false;
            this.onError.accept("Cannot load or save the verified player identity");
            return false;
        }
    }

    /**
     * Called with lifecycleLock held from the reply handler; repeats the stale-reply check.
     */
    private void reportServerError(GatewayRequest work, int status, String body) {
        if (this.closed || work.generation() != this.lifecycleGeneration) {
            return;
        }

        // Without verification only a failed next_round is treated specially: 404, 426, an update
        // code, or 400 with an invalid-action code clears the request and reports that the server
        // needs updating, and everything else reports the raw status.
        if (!this.verifiedProtocol) {
            String code = getJsonString(body, "error");
            boolean nextRoundNeedsServerUpdate = status == 404 || status == 426
                    || "update_required".equals(code) || "server_update_required".equals(code)
                    || status == 400 && ("Invalid action".equalsIgnoreCase(code)
                            || "invalid_action".equals(code));
            if ("next_round".equals(work.action()) && nextRoundNeedsServerUpdate) {
                clearNextRoundRequest();
                this.onError.accept("next_round_update_required: New online rounds need the updated matchmaking server function.");
                return;
            }
            this.onError.accept("Matchmaking HTTP " + status);
            return;
        }

        String code = getJsonString(body, "error");
        // Update-required and authorization failures end the session: joined is cleared, requeue
        // and next-round requests are dropped, and stored snapshots are discarded so
        // isCurrentSnapshot returns false.
        if (status == 404 || status == 426 || "update_required".equals(code)
                || "server_update_required".equals(code) || "protocol_required".equals(code)) {
            this.joined = false;
            this.requeuePending.set(false);
            this.requeueRequested.set(false);
            clearNextRoundRequest();
            this.lastSnapshot = null;
            this.lastNextRoundSnapshot = null;
            this.lastNextRoundGeneration = -1;
            this.lastPrivateSnapshot = null;
            this.onError.accept("update_required: Protected online needs the updated server functions and mod.");
        } else if (status == 401 || status == 403) {
            this.joined = false;
            this.requeuePending.set(false);
            this.requeueRequested.set(false);
            clearNextRoundRequest();
            this.lastSnapshot = null;
            this.lastNextRoundSnapshot = null;
            this.lastNextRoundGeneration = -1;
            this.lastPrivateSnapshot = null;
            this.onError.accept("Verified matchmaking authorization failed");
        } else if (status == 429) {
            this.onError.accept("Too many matchmaking requests. Try again shortly.");
        } else {
            this.onError.accept("Verified matchmaking unavailable (HTTP " + status + ")");
        }
    }

    /**
     * Sends a leave first if joined, while not yet closed, then bumps the generation so the
     * leave's reply is ignored; a second call finds joined false and closed true and returns
     * early. shutdownNow stops the heartbeat task.
     */
    @Override
    public void close() {
        leave();
        synchronized (this.lifecycleLock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.lifecycleGeneration++;
            this.lastSnapshot = null;
            this.lastNextRoundSnapshot = null;
            this.lastNextRoundGeneration = -1;
            this.lastPrivateSnapshot = null;
        }
        this.executor.shutdownNow();
    }

    /** Lightweight immutable status returned by the matchmaking endpoint. */
    public static final class Snapshot {

        /**
         * phase is one of queue, lobby, match, idle or rematch, as checked by fromJson; action is
         * the request action that produced this reply.
         */
        private final String phase;
        private final String matchId;
        private final String realtimeRoom;
        private final int activePlayers;
        private final int capacity;
        private final int matchPlayers;
        private final Mode mode;
        private final int queuePosition;
        private final int waitingPlayers;
        private final boolean startsSoon;
        private final String action;
        private final long roundRevision;
        private final long roundSeed;
        private final long countdownMs;

        private Snapshot(
                String phase,
                String matchId,
                String realtimeRoom,
                int activePlayers,
                int capacity,
                int matchPlayers,
                Mode mode,
                int queuePosition,
                int waitingPlayers,
                boolean startsSoon,
                String action,
                long roundRevision,
                long roundSeed,
                long countdownMs) {
            this.phase = phase;
            this.matchId = matchId;
            this.realtimeRoom = realtimeRoom;
            this.activePlayers = activePlayers;
            this.capacity = capacity;
            this.matchPlayers = matchPlayers;
            this.mode = mode == null ? Mode.STANDARD : mode;
            this.queuePosition = queuePosition;
            this.waitingPlayers = waitingPlayers;
            this.startsSoon = startsSoon;
            this.action = action;
            this.roundRevision = roundRevision;
            this.roundSeed = roundSeed;
            this.countdownMs = countdownMs;
        }

        public boolean isRequeueResponse() {
            return "requeue".equals(this.action);
        }

        public boolean isNextRoundResponse() {
            return "next_round".equals(this.action);
        }

        /**
         * A rematch needs a match id and room, a revision above 1, and a seed from 1 to
         * Integer.MAX_VALUE; a seed of 0 or 2147483648 fails.
         */
        public boolean isRematchReady() {
            return "rematch".equals(this.phase) && !this.matchId.isBlank()
                    && !this.realtimeRoom.isBlank() && this.roundRevision > 1L
                    && this.roundSeed > 0L && this.roundSeed <= Integer.MAX_VALUE;
        }

        public long roundRevision() {
            return this.roundRevision;
        }

        public long roundSeed() {
            return this.roundSeed;
        }

        public long countdownMs() {
            return this.countdownMs;
        }

        public boolean isMatchReady() {
            return "match".equals(this.phase) && !this.matchId.isBlank();
        }

        public boolean isWaiting() {
            return "queue".equals(this.phase);
        }

        public boolean isLobby() {
            return "lobby".equals(this.phase);
        }

        public String matchId() {
            return this.matchId;
        }

        public String realtimeRoom() {
            return this.realtimeRoom;
        }

        public int activePlayers() {
            return this.activePlayers;
        }

        public int capacity() {
            return this.capacity;
        }

        public int matchPlayers() {
            return this.matchPlayers;
        }

        public Mode mode() {
            return this.mode;
        }

        public int queuePosition() {
            return this.queuePosition;
        }

        public int waitingPlayers() {
            return this.waitingPlayers;
        }

        public boolean startsSoon() {
            return this.startsSoon;
        }

        /**
         * States are checked in priority order, and an idle snapshot falls through to NOT QUEUED.
         */
        public String queueMessage() {
            if (isRematchReady()) {
                return "ONLINE " + this.mode.label() + ": NEW ROUND READY";
            }
            if (isMatchReady()) {
                return "ONLINE " + this.mode.label() + ": 1V1 MATCH FOUND";
            }
            if (isLobby()) {
                return "ONLINE " + this.mode.label() + ": GAME STARTS SOON";
            }
            if (!isWaiting()) {
                return "ONLINE: NOT QUEUED";
            }

            String queue = "QUEUE #" + this.queuePosition;
            // Full means one more match would exceed capacity: with activePlayers 19 and capacity
            // 20, 19 + 2 = 21 > 20 gives "SERVERS FULL. QUEUE #n". The sum is done in long, and a
            // capacity of 0 skips the check.
            if (this.capacity > 0 && this.activePlayers + (long) PLAYERS_PER_MATCH > this.capacity) {
                return "SERVERS FULL. " + queue;
            }
            return "WAITING FOR OPPONENT. " + queue;
        }

        private static Snapshot fromJson(String json, String action) {
            // An unknown phase throws IllegalArgumentException; counts are clamped to at least 0,
            // while the seed is kept as sent, so a negative one only fails isRematchReady.
            String phase = getJsonString(json, "phase");
            if (!"queue".equals(phase) && !"lobby".equals(phase)
                    && !"match".equals(phase) && !"idle".equals(phase)
                    && !"rematch".equals(phase)) {
                throw new IllegalArgumentException("Unknown phase");
            }

            // countdown_ms applies only to rematch replies: a missing value gives 3500 and any
            // value is clamped to 0..3500, so 5000 becomes 3500 and -20 becomes 0; other phases
            // use 0.
            return new Snapshot(
                    phase,
                    getJsonString(json, "match_id"),
                    getJsonString(json, "realtime_room"),
                    Math.max(0, getJsonInt(json, "active_players")),
                    Math.max(0, getJsonInt(json, "capacity")),
                    Math.max(0, getJsonInt(json, "match_players")),
                    Mode.fromWireValue(getJsonString(json, "mode")),
                    Math.max(0, getJsonInt(json, "queue_position")),
                    Math.max(0, getJsonInt(json, "waiting_players")),
                    getJsonBoolean(json, "starts_soon"),
                    action,
                    Math.max(0L, getJsonLong(json, "round_revision")),
                    getJsonLong(json, "round_seed"),
                    "rematch".equals(phase)
                    ? Math.min(3_500L, Math.max(0L, hasJsonNumber(json, "countdown_ms")
                            ? getJsonLong(json, "countdown_ms") : 3_500L)) : 0L);
        }
    }

    /** Transient result of reserving a private-room place. */
    public static final class PrivateSnapshot {
        /**
         * reason is an empty string when the reply has none.
         */
        private final String phase;
        private final String reason;
        private final int activePlayers;
        private final int capacity;
        private final String roomCode;
        private final int roomPlayers;
        private final int roomCapacity;

        private PrivateSnapshot(String phase, String reason, int activePlayers,
                                int capacity, String roomCode, int roomPlayers,
                                int roomCapacity) {
            this.phase = phase;
            this.reason = reason;
            this.activePlayers = activePlayers;
            this.capacity = capacity;
            this.roomCode = roomCode;
            this.roomPlayers = roomPlayers;
            this.roomCapacity = roomCapacity;
        }

        public boolean isReady() {
            return "private_ready".equals(this.phase);
        }

        public int roomCapacity() {
            return this.roomCapacity;
        }

        public String roomCode() {
            return this.roomCode;
        }

        /**
         * Unknown or empty reasons, including a ready reply without a reason, map to ROOM
         * CONNECTION ERROR.
         */
        public String statusMessage() {
            return switch (this.reason) {
                case "server_full" -> "SERVER FULL — TRY AGAIN SOON";
                case "room_not_found" -> "ROOM NOT FOUND";
                case "room_full" -> "ROOM IS FULL";
                case "room_exists" -> "ROOM CODE ALREADY EXISTS";
                case "round_in_progress" -> "ROUND IN PROGRESS — WAIT FOR THE NEXT ROUND";
                default -> "ROOM CONNECTION ERROR";
            };
        }

        /**
         * Accepts only the private_ready, private_error and idle phases and clamps counts to at
         * least 0.
         */
        private static PrivateSnapshot fromJson(String json) {
            String phase = getJsonString(json, "phase");
            if (!"private_ready".equals(phase) && !"private_error".equals(phase)
                    && !"idle".equals(phase)) {
                throw new IllegalArgumentException("Unknown private-room phase");
            }
            return new PrivateSnapshot(
                    phase,
                    getJsonString(json, "reason"),
                    Math.max(0, getJsonInt(json, "active_players")),
                    Math.max(0, getJsonInt(json, "capacity")),
                    getJsonString(json, "room_code"),
                    Math.max(0, getJsonInt(json, "room_players")),
                    Math.max(0, getJsonInt(json, "room_capacity")));
        }
    }

    /**
     * NONE holds only until the first join or private reservation; leave keeps the last kind.
     */
    private enum SessionKind {
        NONE,
        PUBLIC,
        PRIVATE
    }

    /**
     * Returns the trimmed value, so " abc " becomes "abc"; null or blank throws
     * IllegalArgumentException.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Null or blank names become "Player"; others are trimmed and cut to their first 32 chars.
     */
    private static String sanitizeName(String value) {
        String result = value == null ? "Player" : value.trim();
        if (result.isBlank()) {
            return "Player";
        }
        return result.length() <= 32 ? result : result.substring(0, 32);
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
     * doubled again; a"b becomes a\"b.
     */
    private static String escapeJson(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Finds the first occurrence of "key": "..." anywhere in the text, with no regard to nesting,
     * and undoes only \" and \\ escapes; a missing key gives an empty string, never null.
     */
    private static String getJsonString(String json, String key) {
        Matcher matcher = Pattern.compile(
                "\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"")
                .matcher(json);
        return matcher.find()
                ? matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\")
                : "";
    }

    /**
     * Takes the first integer after "key": ; a missing key or a value too large for int gives 0,
     * and a decimal such as 3.5 reads as 3.
     */
    private static int getJsonInt(String json, String key) {
        Matcher matcher = Pattern.compile(
                "\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*(-?\\d+)")
                .matcher(json);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Same as getJsonInt but parses into a long.
     */
    private static long getJsonLong(String json, String key) {
        Matcher matcher = Pattern.compile(
                "\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*(-?\\d+)")
                .matcher(json);
        if (!matcher.find()) {
            return 0L;
        }
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Lets fromJson tell a missing countdown from an explicit 0.
     */
    private static boolean hasJsonNumber(String json, String key) {
        return Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*-?\\d+")
                .matcher(json)
                .find();
    }

    /**
     * Only an unquoted true counts; a missing key, false or the string "true" gives false.
     */
    private static boolean getJsonBoolean(String json, String key) {
        Matcher matcher = Pattern.compile(
                "\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*(true|false)")
                .matcher(json);
        return matcher.find() && Boolean.parseBoolean(matcher.group(1));
    }
}
