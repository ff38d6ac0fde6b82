// Stand-in for the game's matchmaking and solo-journal server: the solo-journal part (protocol 4).
// Runs are opened, then take one journal of tick-stamped inputs. The stand-in has no game rules,
// so it checks the journal's form alone and scores nothing.
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import gameserver.GameServerStandIn.Json;
import gameserver.GameServerStandIn.Reply;

import java.util.HashMap;
import java.util.Map;

/** Solo runs by request id. Not thread-safe: the server calls it under its own lock. */
final class SoloJournals {
    static final int PROTOCOL = 4;
    private static final long TICK_MILLIS = 10L;
    /** Input kinds are indexes into the client's list: left, right, soft, hard, cw, 180, hold, pause, resume. */
    private static final int KINDS = 9;

    private static final class Run {
        final String proof;
        String journal;
        Reply answer;

        Run(String proof) {
            this.proof = proof;
        }
    }

    private final Map<String, Run> runs = new HashMap<>();

    Reply handle(String action, JsonObject body, String proof) {
        String runId = Json.text(body, "request_id");
        if (runId.isBlank()) {
            return Reply.error(400, "request_id_required");
        }
        switch (action) {
            case "solo_open" -> {
                this.runs.computeIfAbsent(runId, id -> new Run(proof));
                JsonObject reply = new JsonObject();
                reply.addProperty("run_id", runId);
                return new Reply(200, reply, "opened " + runId + " " + Json.text(body, "mode"));
            }
            case "solo_submit" -> {
                return submit(runId, body);
            }
            default -> {
                return Reply.error(400, "invalid_action");
            }
        }
    }

    String proofOf(String runId) {
        Run run = this.runs.get(runId);
        return run == null ? null : run.proof;
    }

    /** A run takes one journal: the same journal again gets the same answer, another is refused. */
    private Reply submit(String runId, JsonObject body) {
        Run run = this.runs.get(runId);
        if (run == null) {
            return rejected(runId, "unknown_run");
        }
        String journal = String.valueOf(body.get("end_tick")) + String.valueOf(body.get("commands"));
        if (run.answer != null) {
            return journal.equals(run.journal) ? run.answer : rejected(runId, "run_already_submitted");
        }
        long endTick = Json.count(body.get("end_tick"));
        String error = endTick < 0 ? "invalid_journal" : checkInputs(body.get("commands"), endTick);
        if (error == null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("run_id", runId);
            reply.addProperty("accepted", true);
            reply.addProperty("stored", true);
            reply.addProperty("elapsed_ms", endTick * TICK_MILLIS);
            reply.addProperty("score", 0);
            reply.addProperty("lines", 0);
            reply.addProperty("best_score", 0);
            run.answer = new Reply(200, reply, "accepted " + runId + ", " + endTick * TICK_MILLIS + " ms");
        } else {
            run.answer = rejected(runId, error);
        }
        run.journal = journal;
        return run.answer;
    }

    /** Null when every input is a [tick, kind] pair in order, within the end tick, of a known kind. */
    private static String checkInputs(JsonElement commands, long endTick) {
        if (commands == null || !commands.isJsonArray()) {
            return "invalid_journal";
        }
        long previous = 0L;
        for (JsonElement item : commands.getAsJsonArray()) {
            JsonArray pair = item.isJsonArray() ? item.getAsJsonArray() : new JsonArray();
            long tick = pair.size() == 2 ? Json.count(pair.get(0)) : -1L;
            long kind = pair.size() == 2 ? Json.count(pair.get(1)) : -1L;
            if (tick < 0 || kind < 0) {
                return "invalid_journal";
            }
            if (tick < previous) {
                return "unordered_inputs";
            }
            if (tick > endTick) {
                return "input_after_end";
            }
            if (kind >= KINDS) {
                return "unknown_input_kind";
            }
            previous = tick;
        }
        return null;
    }

    private static Reply rejected(String runId, String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("run_id", runId);
        reply.addProperty("accepted", false);
        reply.addProperty("stored", false);
        reply.addProperty("error", error);
        return new Reply(200, reply, "rejected " + runId + ": " + error);
    }
}
