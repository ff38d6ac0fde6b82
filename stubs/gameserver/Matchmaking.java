// Stand-in for the game's matchmaking and solo-journal server: the matchmaking part (protocol 3).
// Public queues per mode that pair two players into a match, round revisions, private rooms.
package gameserver;

import com.google.gson.JsonObject;
import gameserver.GameServerStandIn.Json;
import gameserver.GameServerStandIn.Reply;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Matchmaking state. Not thread-safe: the server calls it under its own lock. */
final class Matchmaking {
    static final int PROTOCOL = 3;
    static final int CAPACITY = 20;
    private static final long COUNTDOWN_MS = 3_500L;

    private static final class Player {
        final String id;
        String mode = "standard";
        Match match;
        Room room;

        Player(String id) {
            this.id = id;
        }
    }

    private static final class Match {
        final String id;
        final String mode;
        final List<Player> players = new ArrayList<>();
        long revision = 1L;
        long seed;

        Match(String id, String mode, long seed) {
            this.id = id;
            this.mode = mode;
            this.seed = seed;
        }
    }

    private static final class Room {
        final String code;
        final int limit;
        final List<Player> players = new ArrayList<>();

        Room(String code, int limit) {
            this.code = code;
            this.limit = limit;
        }
    }

    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Match> matches = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    /** Queued players of every mode, oldest first. */
    private final List<Player> queue = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long matchCount;

    Reply handle(String action, JsonObject body, String playerId) {
        Player player = this.players.computeIfAbsent(playerId, Player::new);
        String mode = Json.text(body, "mode").isBlank() ? "standard" : Json.text(body, "mode");
        switch (action) {
            case "join" -> {
                if (!(this.queue.contains(player) && player.mode.equals(mode))) {
                    leaveAll(player);
                    player.mode = mode;
                    this.queue.add(player);
                }
                pair(mode);
                return state(player, "");
            }
            case "heartbeat" -> {
                pair(player.mode);
                return state(player, "");
            }
            case "leave", "private_leave" -> {
                leaveAll(player);
                return "leave".equals(action) ? state(player, "") : roomState(player, "");
            }
            case "requeue" -> {
                // A repeat after the player was queued or matched again answers the present state.
                String matchId = Json.text(body, "match_id");
                if (player.room != null || player.match != null && player.match.id.equals(matchId)) {
                    leaveAll(player);
                }
                if (player.match == null && !this.queue.contains(player)) {
                    player.mode = mode;
                    this.queue.add(player);
                }
                pair(player.mode);
                return state(player, "");
            }
            case "next_round" -> {
                return nextRound(player, Json.text(body, "match_id"), Json.count(body.get("round_revision")));
            }
            case "private_join" -> {
                return privateJoin(player, Json.text(body, "room_code"), Json.count(body.get("room_limit")));
            }
            case "private_heartbeat" -> {
                return roomState(player, "");
            }
            default -> {
                return Reply.error(400, "invalid_action");
            }
        }
    }

    /** The first request for the present revision moves the match on; its repeats get the same answer. */
    private Reply nextRound(Player player, String matchId, long revision) {
        Match match = this.matches.get(matchId);
        if (match == null || !match.players.contains(player)) {
            return state(player, "stale_match");
        }
        if (revision == match.revision) {
            match.revision++;
            match.seed = newSeed();
        } else if (revision != match.revision - 1) {
            return state(player, "stale_round");
        }
        JsonObject body = common(player);
        body.addProperty("phase", "rematch");
        describeMatch(body, match);
        body.addProperty("countdown_ms", COUNTDOWN_MS);
        return new Reply(200, body, "rematch " + match.id + " round " + match.revision);
    }

    private Reply privateJoin(Player player, String code, long limit) {
        if (code.isBlank() || limit < 0) {
            return Reply.error(400, "bad_request");
        }
        if (player.room != null && player.room.code.equals(code)) {
            return roomState(player, "");
        }
        leaveAll(player);
        Room room = this.rooms.get(code);
        if (limit > 0 && room != null) {
            return roomState(player, "room_exists");
        }
        if (limit == 0 && room == null) {
            return roomState(player, "room_not_found");
        }
        if (room != null && room.players.size() >= room.limit) {
            return roomState(player, "room_full");
        }
        if (activePlayers() + 1 > CAPACITY) {
            return roomState(player, "server_full");
        }
        if (room == null) {
            room = new Room(code, (int) Math.min(limit, CAPACITY));
            this.rooms.put(code, room);
        }
        room.players.add(player);
        player.room = room;
        return roomState(player, "");
    }

    /** Pairs the oldest queued players of a mode while the server has room for their match. */
    private void pair(String mode) {
        List<Player> waiting = waiting(mode);
        while (waiting.size() >= 2 && activePlayers() + 2 <= CAPACITY) {
            Match match = new Match("match-" + ++this.matchCount, mode, newSeed());
            for (Player player : List.of(waiting.remove(0), waiting.remove(0))) {
                this.queue.remove(player);
                match.players.add(player);
                player.match = match;
            }
            this.matches.put(match.id, match);
        }
    }

    private void leaveAll(Player player) {
        this.queue.remove(player);
        if (player.match != null) {
            player.match.players.remove(player);
            if (player.match.players.isEmpty()) {
                this.matches.remove(player.match.id);
            }
            player.match = null;
        }
        if (player.room != null) {
            player.room.players.remove(player);
            if (player.room.players.isEmpty()) {
                this.rooms.remove(player.room.code);
            }
            player.room = null;
        }
    }

    private Reply state(Player player, String reason) {
        JsonObject body = common(player);
        String outcome;
        if (player.match != null) {
            body.addProperty("phase", "match");
            describeMatch(body, player.match);
            body.addProperty("starts_soon", true);
            outcome = "match " + player.match.id + " round " + player.match.revision;
        } else if (this.queue.contains(player)) {
            List<Player> waiting = waiting(player.mode);
            body.addProperty("phase", "queue");
            body.addProperty("queue_position", waiting.indexOf(player) + 1);
            body.addProperty("waiting_players", waiting.size());
            body.addProperty("starts_soon", false);
            outcome = "queue #" + (waiting.indexOf(player) + 1) + " of " + waiting.size() + " " + player.mode;
        } else {
            body.addProperty("phase", "idle");
            outcome = "idle";
        }
        if (!reason.isEmpty()) {
            body.addProperty("reason", reason);
            outcome += " (" + reason + ")";
        }
        return new Reply(200, body, outcome);
    }

    private Reply roomState(Player player, String reason) {
        JsonObject body = common(player);
        if (!reason.isEmpty()) {
            body.addProperty("phase", "private_error");
            body.addProperty("reason", reason);
            return new Reply(200, body, "private_error " + reason);
        }
        if (player.room == null) {
            body.addProperty("phase", "idle");
            return new Reply(200, body, "idle");
        }
        body.addProperty("phase", "private_ready");
        body.addProperty("room_code", player.room.code);
        body.addProperty("room_players", player.room.players.size());
        body.addProperty("room_capacity", player.room.limit);
        return new Reply(200, body, "private_ready " + player.room.code + " "
                + player.room.players.size() + "/" + player.room.limit);
    }

    private JsonObject common(Player player) {
        JsonObject body = new JsonObject();
        body.addProperty("mode", player.mode);
        body.addProperty("active_players", activePlayers());
        body.addProperty("capacity", CAPACITY);
        return body;
    }

    private static void describeMatch(JsonObject body, Match match) {
        body.addProperty("match_id", match.id);
        body.addProperty("realtime_room", "realtime-" + match.id);
        body.addProperty("match_players", match.players.size());
        body.addProperty("round_revision", match.revision);
        body.addProperty("round_seed", match.seed);
    }

    private List<Player> waiting(String mode) {
        return new ArrayList<>(this.queue.stream().filter(player -> player.mode.equals(mode)).toList());
    }

    /** Players in matches and private rooms; queued players take no place yet. */
    private int activePlayers() {
        int active = 0;
        for (Match match : this.matches.values()) {
            active += match.players.size();
        }
        for (Room room : this.rooms.values()) {
            active += room.players.size();
        }
        return active;
    }

    private long newSeed() {
        return 1L + this.random.nextInt(Integer.MAX_VALUE);
    }
}
