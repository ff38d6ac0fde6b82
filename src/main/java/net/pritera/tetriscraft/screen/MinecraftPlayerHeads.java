/*
 * Turns player skins into 512-character hex strings for an 8x8 face, with the hat layer blended
 * over the base layer, and draws those strings as cached dynamic textures. A head comes either
 * from the local player's own skin (MINECRAFT_ID) or from a nickname lookup. Nickname lookups
 * share cached futures in an LRU map and wait in two queues, which are drained under concurrency
 * caps, and their callbacks run on the client executor. Generation counters let late async
 * callbacks notice a source change or a close and drop their result. After close, nothing resolves
 * again until reopen is called.
 */
package net.pritera.tetriscraft.screen;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.minecraft.SessionService;
import com.mojang.authlib.services.ProfileResult;
import com.mojang.authlib.services.response.NameAndId;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Small wrapper around Minecraft's skin cache for leaderboard face rendering.
 */
public final class MinecraftPlayerHeads {
    private static final int HEAD_SIZE = 8;
    /**
     * Each pixel is stored as eight hex digits of a 32-bit colour, so 8 * 8 * 8 = 512 characters.
     */
    private static final int ENCODED_LENGTH = HEAD_SIZE * HEAD_SIZE * 8;

    /**
     * Without a selection change, refresh does real work at most once per second.
     */
    private static final long REFRESH_INTERVAL_NANOS = 1_000_000_000L;
    private static final int TEXTURE_CACHE_LIMIT = 512;
    private static final int RESOURCE_CACHE_LIMIT = 32;
    private static final int NICKNAME_CACHE_LIMIT = 512;
    /**
     * Cap on running lookups across both queues; remote jobs may use at most REMOTE_LOOKUP_LIMIT
     * of these slots.
     */
    private static final int NICKNAME_LOOKUP_LIMIT = 3;
    private static final int REMOTE_LOOKUP_LIMIT = 2;
    /**
     * When the remote queue grows past this size, the oldest job at its front is discarded.
     */
    private static final int REMOTE_QUEUE_LIMIT = 64;
    /**
     * A queued remote job is dropped if nobody has requested it within two seconds;
     * getNicknameHead refreshes its timestamp on every call.
     */
    private static final long REMOTE_VISIBLE_NANOS = 2_000_000_000L;
    // Successful nickname lookups stay cached for 10 minutes, failed ones for 1 minute.
    private static final long SUCCESS_CACHE_NANOS = 600_000_000_000L;
    private static final long FAILURE_CACHE_NANOS = 60_000_000_000L;

    /**
     * The id is the text saved to SOURCE_FILE and matched by readSource; the label is display
     * text.
     */
    public enum Source {
        NICKNAME("nickname", "NICKNAME"),
        MINECRAFT_ID("minecraft_id", "MINECRAFT ID");

        private final String id;
        private final String label;

        Source(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }
    }

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path SOURCE_FILE = Path.of("tetrismc-avatar-source.txt");
    /**
     * Lowercase digits, matching what isValidHead accepts.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Gives each registered head texture a distinct identifier suffix.
     */
    private static final AtomicLong TEXTURE_SEQUENCE = new AtomicLong();
    private static final Identifier STEVE_TEXTURE = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    /**
     * Last resort for getSteveHead when neither the classpath asset nor the resource manager
     * yields a valid head.
     */
    private static final String EMERGENCY_STEVE_HEAD =
            "ff332411ff332411ff3f2a15ff3f2a15ff3f2a15ff3f2a15ff332411ff2b1e0dff241808ff332411"
                    + "ff332411ff3f2a15ff3f2a15ff332411ff3f2a15ff332411ff2b1e0dff9b6349ffb3795effb7836bff"
                    + "b3795effaa7259ff9b6349ff342512ff9b6349ffaa7259ffb3795effb3795effaa7259ffaa7259ffaa7259"
                    + "ff9b6349ffaa7259ffffffffff523d89ffaa7259ff9b6349ff523d89ffffffffffaa7259ff9b6349ffaa7259"
                    + "ffaa7259ff6a4030ff6a4030ffaa7259ffaa7259ff9b6349ff90593fff8f5e3eff492510ff774235ff774235"
                    + "ff421d0aff8f5e3eff815339ff94603eff815339ff421d0aff492510ff421d0aff492510ff815339ff8f5e3e";

    /**
     * Access-ordered maps (third argument true), so the first entry in iteration is the least
     * recently used one, and each eviction below removes that entry.
     */
    private final LinkedHashMap<String, Identifier> headTextures = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * May hold null for a texture that failed to read, so the read is not retried; cleared when
     * the resource manager or the profile changes.
     */
    private final LinkedHashMap<Identifier, String> resourceHeads = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keyed by the lowercase nickname from normalizeNickname.
     */
    private final LinkedHashMap<String, NicknameHead> nicknameHeads = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Own-priority jobs are pushed to the front and polled from the front, so the newest request
     * starts first.
     */
    private final ArrayDeque<NicknameJob> ownNicknameQueue = new ArrayDeque<>();
    /**
     * Remote jobs are appended at the back and polled from the back, while overflow is trimmed
     * from the front.
     */
    private final ArrayDeque<NicknameJob> remoteNicknameQueue = new ArrayDeque<>();
    /**
     * Counts jobs that were started but not finished; activeRemoteLookups is the subset that
     * started from the remote queue.
     */
    private int activeNicknameLookups;
    private int activeRemoteLookups;
    /**
     * Guards against nested draining, since finishNicknameJob can run synchronously inside
     * startNicknameJob and call drainNicknameQueue again.
     */
    private boolean drainingNicknameQueue;

    /**
     * Skin lookup state for the local profile; captureLocalHead resets it when the profile id
     * changes.
     */
    private Supplier<PlayerSkin> skinLookup;
    private CompletableFuture<Optional<PlayerSkin>> identitySkinFuture;
    private boolean identityReady;
    private UUID lookupProfileId;
    private ResourceManager resourceManager;
    private String localHead;
    private String minecraftHead;
    private String steveHead;
    private Source source = readSource();
    /**
     * The source and nickname that refresh last applied, compared against the current values to
     * detect a change.
     */
    private Source selectedSource;
    private String selectedNickname;
    private CompletableFuture<String> selectedFuture;
    /**
     * Increased on every selection change, cycleSource, reopen and close; callbacks capture it and
     * discard their result if it has moved on.
     */
    private long selectionGeneration;
    /**
     * Increased only by close and reopen; each job captures it so work from before a close cannot
     * reach new state.
     */
    private long lifecycleGeneration;
    private boolean closed;
    private long lastRefreshNanos;
    private boolean refreshed;

    public void refresh(Minecraft client) {
        // Uses the client's own profile name; a null client becomes an empty string, which
        // normalizes to null.
        refresh(client, client == null ? "" : client.getGameProfile().name());
    }

    public Source getSource() {
        return source;
    }

    /**
     * Does nothing unless closed; clearing refreshed makes the next refresh run at once instead of
     * waiting out the throttle.
     */
    public void reopen() {
        if (!closed) return;
        closed = false;
        lifecycleGeneration += 1L;
        selectionGeneration += 1L;
        refreshed = false;
    }

    /**
     * Clearing the selection makes the next refresh see a change; a failed write is ignored, so
     * the choice just isn't saved.
     */
    public void cycleSource() {
        source = source == Source.NICKNAME ? Source.MINECRAFT_ID : Source.NICKNAME;
        selectionGeneration += 1L;
        selectedSource = null;
        selectedNickname = null;
        selectedFuture = null;
        localHead = null;
        refreshed = false;
        try {
            Files.writeString(SOURCE_FILE, source.id(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public void refresh(Minecraft client, String nickname) {
        if (closed || client == null) return;
        String key = normalizeNickname(nickname);
        // A change happens when the source was toggled or the normalized nickname differs, for
        // example "Alex" and then "alex2".
        boolean changed = source != selectedSource || !Objects.equals(key, selectedNickname);
        if (changed) {
            selectedSource = source;
            selectedNickname = key;
            selectedFuture = null;
            localHead = null;
            selectionGeneration += 1L;
        }
        long now = System.nanoTime();
        // Example: with the last refresh at t and this call at t + 0.4 s and no change, it returns
        // without doing anything.
        if (!changed && refreshed && now - lastRefreshNanos < REFRESH_INTERVAL_NANOS) return;
        refreshed = true;
        lastRefreshNanos = now;
        // The local source is captured synchronously on every refresh that passes the throttle.
        if (source == Source.MINECRAFT_ID) {
            localHead = captureLocalHead(client);
            return;
        }
        CompletableFuture<String> future = nicknameHead(client, key);
        // The cache returns the same future for repeated calls, so the callback is attached only
        // once per future.
        if (future != selectedFuture) {
            selectedFuture = future;
            long generation = selectionGeneration;
            future.thenAcceptAsync(head -> {
                // The callback runs later on the client executor and writes only if the close
                // state, generation, future, source and nickname still match what they were when
                // it was attached.
                if (!closed && generation == selectionGeneration && selectedFuture == future
                        && source == Source.NICKNAME && selectedSource == Source.NICKNAME
                        && Objects.equals(key, selectedNickname)) localHead = head;
            }, client);
        }
        // An already completed future is applied at once rather than one executor hop later.
        if (future.isDone()) localHead = future.getNow(null);
    }

    public String getLocalHead() {
        return localHead;
    }

    /**
     * Non-blocking lookup for list rows: it returns null while the remote-priority lookup is
     * pending, so callers keep asking, which keeps the job from being discarded; a malformed
     * nickname gets the Steve head at once.
     */
    public String getNicknameHead(Minecraft client, String fullNickname) {
        if (closed || client == null) return null;
        String key = normalizeNickname(fullNickname);
        if (key == null) return getSteveHead(client);
        CompletableFuture<String> future = nicknameHead(client, key, false);
        if (!future.isDone() || future.isCompletedExceptionally()) return null;
        String head = future.getNow(null);
        return isValidHead(head) ? head : null;
    }

    /**
     * Null means "not decided yet"; for MINECRAFT_ID the Steve head is returned only once the
     * identity skin request has finished without a valid head being captured.
     */
    public String getReadySelectedHead(Minecraft client) {
        if (closed || client == null || source != selectedSource) return null;
        if (source == Source.MINECRAFT_ID) {
            if (isValidHead(localHead)) return localHead;
            return identityReady ? getSteveHead(client) : null;
        }
        if (selectedFuture == null || !selectedFuture.isDone() || selectedFuture.isCompletedExceptionally()) return null;
        String head = selectedFuture.getNow(null);
        return isValidHead(head) ? head : null;
    }

    /**
     * Clears minecraftHead and identityReady first, so a failure or early return leaves both
     * cleared; the profile comes from the in-world player if there is one, otherwise from the
     * client.
     */
    public String captureLocalHead(Minecraft client) {
        minecraftHead = null;
        identityReady = false;
        if (closed || client == null) return null;
        try {
            GameProfile profile = client.player != null
                    ? client.player.getGameProfile()
                    : client.getGameProfile();
            UUID profileId = profile.id();
            if (!profileId.equals(lookupProfileId)) {
                lookupProfileId = profileId;
                skinLookup = null;
                identitySkinFuture = null;
                resourceHeads.clear();
            }
            // The skin manager request is made once per profile; identityReady turns true when
            // that future is done.
            if (identitySkinFuture == null) identitySkinFuture = client.getSkinManager().get(profile);
            identityReady = identitySkinFuture.isDone();

            ResourceManager currentResources = client.getResourceManager();
            if (resourceManager != currentResources) {
                resourceManager = currentResources;
                resourceHeads.clear();
            }

            PlayerSkin skin;
            // In a world, the player's current skin is used; outside a world, a cached lookup
            // supplier stands in.
            if (client.player != null) {
                skin = client.player.getSkin();
            } else {
                if (skinLookup == null) skinLookup = client.getSkinManager().createLookup(profile, false);
                skin = skinLookup.get();
            }
            if (skin == null || skin.body() == null) return null;

            Identifier textureId = skin.body().texturePath();
            if (textureId == null) return null;

            AbstractTexture texture = client.getTextureManager().getTexture(textureId);
            // Downloaded skins expose their pixels directly; other textures are read from the
            // resource pack, except vanilla default skins, which leave the result null so callers
            // fall back.
            if (texture instanceof DynamicTexture dynamic) {
                NativeImage pixels = dynamic.getPixels();
                if (pixels != null && !pixels.isClosed()) {
                    minecraftHead = encodeHead(pixels);
                    // A valid capture counts as ready even while the identity future is still
                    // pending.
                    identityReady = isValidHead(minecraftHead) || identityReady;
                }
            } else if (!isVanillaDefaultSkin(textureId)) {
                minecraftHead = captureResourceHead(textureId);
                identityReady = isValidHead(minecraftHead) || identityReady;
            }
        } catch (RuntimeException ignored) {
            minecraftHead = null;
        }
        return minecraftHead;
    }

    /**
     * Returns a future that always ends with a head string, real or fallback. For MINECRAFT_ID
     * with nothing ready yet, it waits for the identity skin request and then captures again on
     * the client executor. For NICKNAME it returns the shared cache future with own priority.
     */
    public CompletableFuture<String> prepareSelectedHead(Minecraft client, String nickname) {
        String fallback = getSteveHead(client);
        if (closed || client == null) return CompletableFuture.completedFuture(fallback);
        if (source == Source.MINECRAFT_ID) {
            String head = captureLocalHead(client);
            if (!isValidHead(head) && !identityReady && identitySkinFuture != null) {
                long lifecycle = lifecycleGeneration;
                return identitySkinFuture.handleAsync((ignored, error) -> {
                    // If a close happened while it was waiting, the lifecycle no longer matches
                    // and the fallback is returned.
                    if (closed || lifecycle != lifecycleGeneration) return fallback;
                    String resolved = captureLocalHead(client);
                    return isValidHead(resolved) ? resolved : fallback;
                }, client);
            }
            return CompletableFuture.completedFuture(isValidHead(head) ? head : fallback);
        }
        return nicknameHead(client, normalizeNickname(nickname));
    }

    /**
     * Memoized; tries the bundled classpath asset, then the client's resource manager, then the
     * embedded constant, so the result is never null.
     */
    public String getSteveHead(Minecraft client) {
        if (steveHead != null) return steveHead;
        try (InputStream stream = MinecraftPlayerHeads.class.getResourceAsStream(
                "/assets/minecraft/textures/entity/player/wide/steve.png")) {
            if (stream != null) try (NativeImage image = NativeImage.read(stream)) {
                steveHead = encodeHead(image);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        if (steveHead == null && client != null) {
            try {
                Resource resource = client.getResourceManager().getResource(STEVE_TEXTURE).orElse(null);
                if (resource != null) try (InputStream stream = resource.open(); NativeImage image = NativeImage.read(stream)) {
                    steveHead = encodeHead(image);
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        if (!isValidHead(steveHead)) steveHead = EMERGENCY_STEVE_HEAD;
        return steveHead;
    }

    private CompletableFuture<String> nicknameHead(Minecraft client, String key) {
        return nicknameHead(client, key, true);
    }

    /**
     * Resolves a normalized nickname to a shared future. It first tries skins already loaded in
     * the game, then reuses a fresh or pending cache entry, and only then creates a new entry and
     * queues a job for it.
     */
    private CompletableFuture<String> nicknameHead(Minecraft client, String key, boolean ownPriority) {
        String fallback = getSteveHead(client);
        if (closed || key == null) return CompletableFuture.completedFuture(fallback);

        NicknameHead existing = nicknameHeads.get(key);
        long now = System.nanoTime();
        // Own-priority calls always recheck loaded skins; other calls recheck only when there is
        // no entry, the entry is still pending, or it has expired.
        if (ownPriority || existing == null || !existing.future.isDone() || now >= existing.expiresAt) {
            String loadedHead = captureLoadedNicknameHead(client, key);
            if (isValidHead(loadedHead)) {
                // A pending entry is completed in place so its waiters receive the loaded head. A
                // completed entry is replaced only if it holds a different head; otherwise
                // complete does nothing and only the expiry is extended.
                if (existing == null || existing.future.isDone() && !loadedHead.equals(existing.future.getNow(null))) {
                    existing = new NicknameHead();
                    nicknameHeads.put(key, existing);
                    trimNicknameCache(fallback);
                }
                // A job that is queued but not yet started is withdrawn, since the head is now
                // known.
                if (existing.job != null && !existing.job.started) {
                    ownNicknameQueue.remove(existing.job);
                    remoteNicknameQueue.remove(existing.job);
                    existing.job = null;
                }
                existing.expiresAt = now + SUCCESS_CACHE_NANOS;
                existing.future.complete(loadedHead);
                drainNicknameQueue();
                return existing.future;
            }
        }

        // Reuses a pending entry or a completed one that has not expired; an expired completed
        // entry falls through and is replaced below.
        if (existing != null && (!existing.future.isDone() || now < existing.expiresAt)) {
            touchNicknameJob(existing.job, ownPriority, now);
            drainNicknameQueue();
            return existing.future;
        }

        NicknameHead entry = new NicknameHead();
        nicknameHeads.put(key, entry);
        trimNicknameCache(fallback);
        NicknameJob job = new NicknameJob(client, key, entry, fallback, lifecycleGeneration, ownPriority, now);
        entry.job = job;
        if (ownPriority) {
            ownNicknameQueue.addFirst(job);
        } else {
            // Example: if a 65th remote job arrives, the job at the front, the least recently
            // requested one, is discarded and completes with the fallback.
            remoteNicknameQueue.addLast(job);
            while (remoteNicknameQueue.size() > REMOTE_QUEUE_LIMIT) discardQueuedNicknameJob(remoteNicknameQueue.removeFirst());
        }
        drainNicknameQueue();
        return entry.future;
    }

    /**
     * Refreshes the request time so draining does not drop the job. A remote job that is requested
     * with own priority moves to the front of the own queue. A remote re-request moves to the
     * back, where draining polls, so recently requested rows start first.
     */
    private void touchNicknameJob(NicknameJob job, boolean ownPriority, long now) {
        if (job == null || job.started) return;
        job.lastRequestedAt = now;
        if (ownPriority && !job.ownPriority) {
            remoteNicknameQueue.remove(job);
            job.ownPriority = true;
            ownNicknameQueue.addFirst(job);
        } else if (!job.ownPriority) {
            remoteNicknameQueue.remove(job);
            remoteNicknameQueue.addLast(job);
        }
    }

    /**
     * Starts jobs until three are running, taking the own queue first and remote jobs only while
     * fewer than two remote jobs are active. Example: with two remote jobs running and no own jobs
     * queued, the loop stops and leaves the third slot for own jobs.
     */
    private void drainNicknameQueue() {
        if (closed || drainingNicknameQueue) return;
        drainingNicknameQueue = true;
        try {
        while (activeNicknameLookups < NICKNAME_LOOKUP_LIMIT) {
            NicknameJob job = ownNicknameQueue.pollFirst();
            if (job == null) {
                if (activeRemoteLookups >= REMOTE_LOOKUP_LIMIT) break;
                job = remoteNicknameQueue.pollLast();
                if (job == null) break;
                if (System.nanoTime() - job.lastRequestedAt > REMOTE_VISIBLE_NANOS) {
                    discardQueuedNicknameJob(job);
                    continue;
                }
            }
            // Entries that were already completed, for example by a loaded skin or by eviction,
            // and jobs from before a close are skipped without using a slot.
            if (job.entry.future.isDone() || job.lifecycle != lifecycleGeneration) continue;
            job.started = true;
            job.startedAsRemote = !job.ownPriority;
            activeNicknameLookups++;
            if (job.startedAsRemote) activeRemoteLookups++;
            startNicknameJob(job);
        }
        } finally {
            drainingNicknameQueue = false;
        }
    }

    /**
     * Resolves the name to a UUID and then to a full profile on the IO pool, fetches the skin and
     * captures the head on the client executor, and always ends in finishNicknameJob. A
     * synchronous throw finishes the job with null, which gives the fallback.
     */
    private void startNicknameJob(NicknameJob job) {
        Minecraft client = job.client;
        try {
            GameProfileRepository repository = client.services().profileRepository();
            SessionService sessionService = client.services().sessionService();
            CompletableFuture
                    .supplyAsync(() -> fetchNamedProfile(repository, sessionService, job.key),
                            Util.nonCriticalIoPool().forName("tetriscraftAvatarProfile"))
                    .thenComposeAsync(profile -> {
                        if (closed || job.lifecycle != lifecycleGeneration || profile == null) {
                            return CompletableFuture.completedFuture(Optional.<PlayerSkin>empty());
                        }
                        return client.getSkinManager().get(profile);
                    }, client)
                    .handleAsync((skin, error) -> {
                        String head = null;
                        if (!closed && job.lifecycle == lifecycleGeneration && error == null && skin != null && skin.isPresent()) {
                            try {
                                head = captureSkinHead(client, skin.get());
                            } catch (RuntimeException ignored) {
                            }
                        }
                        finishNicknameJob(job, head);
                        return null;
                    }, client);
        } catch (RuntimeException ignored) {
            finishNicknameJob(job, null);
        }
    }

    private void finishNicknameJob(NicknameJob job, String head) {
        // The finished flag makes the call idempotent.
        if (job.finished) return;
        job.finished = true;
        // After a close, the counters were already zeroed by close, so they are left alone and
        // only the future is completed.
        if (closed || job.lifecycle != lifecycleGeneration) {
            job.entry.future.complete(job.fallback);
            return;
        }

        boolean successful = isValidHead(head);
        // Successes are cached for ten minutes and failures for one minute; both cases release a
        // slot and start the next queued job.
        job.entry.expiresAt = System.nanoTime() + (successful ? SUCCESS_CACHE_NANOS : FAILURE_CACHE_NANOS);
        job.entry.job = null;
        activeNicknameLookups--;
        if (job.startedAsRemote) activeRemoteLookups--;
        job.entry.future.complete(successful ? head : job.fallback);
        drainNicknameQueue();
    }

    private void discardQueuedNicknameJob(NicknameJob job) {
        // Removes the map entry only if it still belongs to this job, since a newer entry may have
        // replaced it; completing the future releases anyone waiting.
        if (nicknameHeads.get(job.key) == job.entry) nicknameHeads.remove(job.key);
        job.entry.job = null;
        job.entry.future.complete(job.fallback);
    }

    /**
     * Evicts least recently used entries while the map holds more than 512. Neither pass ever
     * evicts a started job or an entry tied to selectedFuture, and an evicted queued job is pulled
     * from its queue and completed with the fallback.
     */
    private void trimNicknameCache(String fallback) {
        while (nicknameHeads.size() > NICKNAME_CACHE_LIMIT) {
            NicknameHead evicted = null;
            var entries = nicknameHeads.entrySet().iterator();
            while (entries.hasNext()) {
                var candidate = entries.next();
                NicknameHead value = candidate.getValue();
                if (value.future == selectedFuture) continue;
                if (source == Source.NICKNAME && candidate.getKey().equals(selectedNickname)) continue;
                if (value.job != null && (value.job.ownPriority || value.job.started)) continue;
                evicted = value;
                break;
            }
            // Second pass may also evict queued own-priority entries; if only the selected
            // or already running entries remain, the cache is left above its limit.
            if (evicted == null) {
                entries = nicknameHeads.entrySet().iterator();
                while (entries.hasNext()) {
                    var candidate = entries.next();
                    NicknameHead value = candidate.getValue();
                    if (value.future == selectedFuture || candidate.getKey().equals(selectedNickname)) continue;
                    if (value.job != null && value.job.started) continue;
                    evicted = value;
                    break;
                }
            }
            if (evicted == null) break;
            // Removes through whichever iterator found the candidate, which is positioned on that
            // entry.
            entries.remove();
            if (evicted.job != null && !evicted.job.started) {
                ownNicknameQueue.remove(evicted.job);
                remoteNicknameQueue.remove(evicted.job);
                evicted.job = null;
                evicted.future.complete(fallback);
            }
        }
    }

    /**
     * Same texture handling as captureLocalHead, but without touching the identity state; returns
     * null for a vanilla default skin or unreadable pixels.
     */
    private String captureSkinHead(Minecraft client, PlayerSkin skin) {
        if (skin.body() == null) return null;
        ResourceManager currentResources = client.getResourceManager();
        if (resourceManager != currentResources) {
            resourceManager = currentResources;
            resourceHeads.clear();
        }
        Identifier textureId = skin.body().texturePath();
        if (textureId == null) return null;
        AbstractTexture texture = client.getTextureManager().getTexture(textureId);
        if (texture instanceof DynamicTexture dynamic) {
            NativeImage pixels = dynamic.getPixels();
            return pixels == null || pixels.isClosed() ? null : encodeHead(pixels);
        }
        return isVanillaDefaultSkin(textureId) ? null : captureResourceHead(textureId);
    }

    /**
     * Avoids network lookups by checking the in-world player, then the tab list by
     * case-insensitive name, then the pre-world local lookup when it belongs to the logged-in
     * user; null if none of these yields a head.
     */
    private String captureLoadedNicknameHead(Minecraft client, String key) {
        try {
            if (client.player != null && key.equalsIgnoreCase(client.player.getGameProfile().name())) {
                String head = captureSkinHead(client, client.player.getSkin());
                if (isValidHead(head)) return head;
            }
            if (client.getConnection() != null) {
                PlayerInfo info = client.getConnection().getPlayerInfoIgnoreCase(key);
                if (info != null && key.equalsIgnoreCase(info.getProfile().name())) {
                    String head = captureSkinHead(client, info.getSkin());
                    if (isValidHead(head)) return head;
                }
            }
            if (client.player == null && skinLookup != null && lookupProfileId != null
                    && lookupProfileId.equals(client.getUser().getProfileId())
                    && key.equalsIgnoreCase(client.getUser().getName())) {
                return captureSkinHead(client, skinLookup.get());
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Two blocking service calls, run on the IO pool; not-found and any runtime error both give
     * null.
     */
    private static GameProfile fetchNamedProfile(GameProfileRepository repository,
                                                 SessionService sessionService, String name) {
        try {
            NameAndId named = repository.findProfileByName(name).orElse(null);
            if (named == null) return null;
            ProfileResult result = sessionService.fetchProfile(named.id(), false);
            return result == null ? null : result.profile();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Accepts 1 to 16 ASCII letters, digits or underscores and lowercases the result; for example
     * "Steve_01" becomes "steve_01", while "a-b" or a 17-character name gives null.
     */
    private static String normalizeNickname(String nickname) {
        if (nickname == null || nickname.isEmpty() || nickname.length() > 16) return null;
        for (int i = 0; i < nickname.length(); i++) {
            char c = nickname.charAt(i);
            if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_') return null;
        }
        return nickname.toLowerCase(Locale.ROOT);
    }

    /**
     * A missing file, unreadable content or an unknown id all give NICKNAME; trim drops a trailing
     * newline.
     */
    private static Source readSource() {
        try {
            String saved = Files.readString(SOURCE_FILE, StandardCharsets.UTF_8).trim();
            for (Source candidate : Source.values()) if (candidate.id().equals(saved)) return candidate;
        } catch (IOException | RuntimeException ignored) {
        }
        return Source.NICKNAME;
    }

    /**
     * expiresAt stays at Long.MAX_VALUE until a job finishes, so a pending entry never counts as
     * expired; job is set only while a lookup is queued or running.
     */
    private static final class NicknameHead {
        private final CompletableFuture<String> future = new CompletableFuture<>();
        private long expiresAt = Long.MAX_VALUE;
        private NicknameJob job;
    }

    /**
     * ownPriority can change only before the job starts, and startedAsRemote records which
     * counters finishNicknameJob must decrement.
     */
    private static final class NicknameJob {
        private final Minecraft client;
        private final String key;
        private final NicknameHead entry;
        private final String fallback;
        private final long lifecycle;
        private boolean ownPriority;
        private boolean started;
        private boolean startedAsRemote;
        private boolean finished;
        private long lastRequestedAt;

        private NicknameJob(Minecraft client, String key, NicknameHead entry, String fallback,
                            long lifecycle, boolean ownPriority, long lastRequestedAt) {
            this.client = client;
            this.key = key;
            this.entry = entry;
            this.fallback = fallback;
            this.lifecycle = lifecycle;
            this.ownPriority = ownPriority;
            this.lastRequestedAt = lastRequestedAt;
        }
    }

    /**
     * Requires exactly 512 characters, all lowercase hex; uppercase digits are rejected.
     */
    public static boolean isValidHead(String encodedHead) {
        if (encodedHead == null || encodedHead.length() != ENCODED_LENGTH) return false;
        for (int i = 0; i < encodedHead.length(); i++) {
            char value = encodedHead.charAt(i);
            if ((value < '0' || value > '9') && (value < 'a' || value > 'f')) return false;
        }
        return true;
    }

    /**
     * A closed instance or an invalid string draws the vanilla Steve face; otherwise the texture
     * is registered on first use and drawn with the full 0 to 1 UV range.
     */
    public void draw(GuiGraphicsExtractor g, Minecraft client, String encodedHead,
                     int x, int y, int size) {
        if (size <= 0 || g == null || client == null) return;
        if (closed || !isValidHead(encodedHead)) {
            drawSteve(g, x, y, size);
            return;
        }

        Identifier textureId = headTextures.get(encodedHead);
        if (textureId == null) textureId = registerHead(client, encodedHead);
        if (textureId == null) {
            drawSteve(g, x, y, size);
        } else {
            g.blit(textureId, x, y, x + size, y + size,
                    0.0f, 1.0f, 0.0f, 1.0f);
        }
    }

    /**
     * Bumps both generations so in-flight callbacks give up, completes every cached future with
     * the fallback so no waiter hangs, and releases each registered texture. Jobs that finish
     * later see the lifecycle mismatch and leave the zeroed counters alone.
     */
    public void close(Minecraft client) {
        closed = true;
        lifecycleGeneration += 1L;
        selectionGeneration += 1L;
        // Avoids resource access during close if the Steve head was never loaded.
        String fallback = steveHead == null ? EMERGENCY_STEVE_HEAD : steveHead;
        for (NicknameHead entry : nicknameHeads.values()) entry.future.complete(fallback);
        nicknameHeads.clear();
        ownNicknameQueue.clear();
        remoteNicknameQueue.clear();
        activeNicknameLookups = 0;
        activeRemoteLookups = 0;
        if (client != null) for (Identifier textureId : headTextures.values()) {
            client.getTextureManager().release(textureId);
        }
        headTextures.clear();
        resourceHeads.clear();
        skinLookup = null;
        identitySkinFuture = null;
        identityReady = false;
        lookupProfileId = null;
        resourceManager = null;
        localHead = null;
        minecraftHead = null;
        selectedFuture = null;
        selectedSource = null;
        selectedNickname = null;
        refreshed = false;
    }

    private String captureResourceHead(Identifier textureId) {
        // containsKey lets a cached null, from an earlier failed read, return without retrying.
        if (resourceHeads.containsKey(textureId)) return resourceHeads.get(textureId);
        String encodedHead = null;
        try {
            // Reads through the stored resourceManager, which both callers refresh before calling
            // this.
            Resource resource = resourceManager.getResource(textureId).orElse(null);
            if (resource != null) try (InputStream stream = resource.open();
                                       NativeImage image = NativeImage.read(stream)) {
                encodedHead = encodeHead(image);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        resourceHeads.put(textureId, encodedHead);
        // Past 32 entries, the least recently used texture is dropped, one per call.
        if (resourceHeads.size() > RESOURCE_CACHE_LIMIT) {
            var entries = resourceHeads.keySet().iterator();
            entries.next();
            entries.remove();
        }
        return encodedHead;
    }

    private static boolean isVanillaDefaultSkin(Identifier textureId) {
        if (!"minecraft".equals(textureId.getNamespace())) return false;
        String path = textureId.getPath();
        return path.startsWith("textures/entity/player/wide/")
                || path.startsWith("textures/entity/player/slim/");
    }

    private static String encodeHead(NativeImage skin) {
        int width = skin.getWidth();
        int height = skin.getHeight();
        // Needs a width of at least 64, a height of at least a quarter of the width, and RGBA
        // format; coordinates scale by width / 64 so high-resolution skins sample the same
        // regions.
        if (width < HEAD_SIZE * 8 || height < width / 4
                || skin.format() != NativeImage.Format.RGBA) return null;

        char[] encoded = new char[ENCODED_LENGTH];
        int target = 0;
        for (int y = 0; y < HEAD_SIZE; y++) {
            // Example: for a 128-wide skin with y = 0 and x = 3, sourceY = 8 * 128 / 64 = 16, the
            // face x = 11 * 2 = 22 and the hat x = 43 * 2 = 86.
            int sourceY = (8 + y) * width / 64;
            for (int x = 0; x < HEAD_SIZE; x++) {
                int base = skin.getPixel((8 + x) * width / 64, sourceY);
                int hat = skin.getPixel((40 + x) * width / 64, sourceY);
                int pixel = compositeOpaque(base, hat);
                // Writes the nibbles from most significant to least, which is the order
                // registerHead reads them back.
                for (int shift = Integer.SIZE - 4; shift >= 0; shift -= 4) {
                    encoded[target++] = HEX[(pixel >>> shift) & 0xf];
                }
            }
        }
        return new String(encoded);
    }

    /**
     * Blends the overlay over the base using the overlay's top byte as alpha, with +127 for
     * rounding, and forces the result opaque. Example: alpha 128, overlay red 200, base red 100
     * gives (25600 + 12700 + 127) / 255 = 150.
     */
    private static int compositeOpaque(int base, int overlay) {
        int alpha = overlay >>> 24;
        int inverseAlpha = 255 - alpha;
        int red = (((overlay >>> 16) & 0xff) * alpha
                + ((base >>> 16) & 0xff) * inverseAlpha + 127) / 255;
        int green = (((overlay >>> 8) & 0xff) * alpha
                + ((base >>> 8) & 0xff) * inverseAlpha + 127) / 255;
        int blue = ((overlay & 0xff) * alpha + (base & 0xff) * inverseAlpha + 127) / 255;
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Rebuilds the 8x8 image from the hex string, registers it under a unique identifier, and
     * caches it by string. When the cache holds more than 512 textures, the least recently used
     * one is released. On failure it closes whatever was created.
     */
    private Identifier registerHead(Minecraft client, String encodedHead) {
        NativeImage image = new NativeImage(HEAD_SIZE, HEAD_SIZE, false);
        DynamicTexture texture = null;
        try {
            // Row-major order: pixelIndex 9 maps to x = 1, y = 1.
            for (int pixelIndex = 0; pixelIndex < 64; pixelIndex++) {
                int pixel = 0;
                int offset = pixelIndex * HEAD_SIZE;
                for (int i = 0; i < HEAD_SIZE; i++) {
                    char value = encodedHead.charAt(offset + i);
                    // Assumes lowercase hex, which draw checks through isValidHead before calling.
                    pixel = (pixel << 4) | (value <= '9' ? value - '0' : value - 'a' + 10);
                }
                image.setPixel(pixelIndex % HEAD_SIZE, pixelIndex / HEAD_SIZE,
                        pixel | 0xff000000);
            }

            Identifier textureId = Identifier.fromNamespaceAndPath("tetriscraft",
                    "leaderboard_heads/" + Long.toHexString(TEXTURE_SEQUENCE.incrementAndGet()));
            texture = new DynamicTexture(() -> "TetrisCraft leaderboard head", image);
            client.getTextureManager().register(textureId, texture);
            headTextures.put(encodedHead, textureId);
            if (headTextures.size() > TEXTURE_CACHE_LIMIT) {
                var entries = headTextures.entrySet().iterator();
                Identifier evictedId = entries.next().getValue();
                entries.remove();
                client.getTextureManager().release(evictedId);
            }
            return textureId;
        } catch (RuntimeException ignored) {
            if (texture != null) texture.close();
            else image.close();
            return null;
        }
    }

    /**
     * Draws the face region, then the hat region on top; UVs 0.125 to 0.25 and 0.625 to 0.75 are
     * texels 8 to 16 and 40 to 48 of a 64-wide texture.
     */
    private static void drawSteve(GuiGraphicsExtractor g, int x, int y, int size) {
        g.blit(STEVE_TEXTURE, x, y, x + size, y + size,
                0.125f, 0.25f, 0.125f, 0.25f);
        g.blit(STEVE_TEXTURE, x, y, x + size, y + size,
                0.625f, 0.75f, 0.125f, 0.25f);
    }
}
