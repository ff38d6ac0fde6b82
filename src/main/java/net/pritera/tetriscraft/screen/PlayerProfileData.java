package net.pritera.tetriscraft.screen;

import java.util.List;
import java.util.Map;

/**
 * A player's profile as the profile panel shows it. Stats are keyed by name; a missing key is 0.
 */
public record PlayerProfileData(String playerId, String name, String skinHead, Integer nameColor,
                                String startedAt, Map<String, Long> stats, List<Achievement> achievements,
                                boolean cached) {
    public record Achievement(String id, String title, String description, long progress, long target,
                              boolean unlocked, String unlockedAt, boolean local, boolean imported) {}

    public long stat(String key) {
        Long value = stats == null ? null : stats.get(key);
        return value == null ? 0L : value;
    }

    /**
     * A profile with no statistics, not cached, and every achievement locked at progress 0.
     */
    public static PlayerProfileData empty(String playerId, String name, String skinHead, Integer nameColor) {
        List<Achievement> achievements = PlayerAchievements.definitions().stream()
                .map(definition -> new Achievement(definition.id(), definition.title(), definition.description(),
                        0L, definition.target(), false, null, false, false))
                .toList();
        return new PlayerProfileData(playerId, name, skinHead, nameColor, null, Map.of(), achievements, false);
    }
}
