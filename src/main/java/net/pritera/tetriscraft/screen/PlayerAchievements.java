/*
 * Holds the fixed catalogue of achievements. Each Definition pairs a stable id with display text,
 * a numeric target and a Difficulty that supplies its label and medal name. The catalogue is one
 * immutable list built at class load. definitions and all return that same list, count reports its
 * 25 entries, and find looks one up by id.
 */
package net.pritera.tetriscraft.screen;

import java.util.List;

public final class PlayerAchievements {
    /**
     * Declaration order fixes ordinal and compareTo, running EASY, MEDIUM, HARD.
     */
    public enum Difficulty {
        EASY("Easy", "Copper medal"),
        MEDIUM("Medium", "Iron medal"),
        HARD("Hard", "Gold medal");

        private final String label;
        private final String medalLabel;

        Difficulty(String label, String medalLabel) {
            this.label = label;
            this.medalLabel = medalLabel;
        }

        public String label() {
            return label;
        }

        public String medalLabel() {
            return medalLabel;
        }
    }

    /**
     * target is the amount a player must reach. Its unit depends on the entry and ranges from a
     * count of events to a score.
     */
    public record Definition(String id, String title, String description, long target, Difficulty difficulty) {
        /**
         * Shorter form for entries that do not state a difficulty; they default to EASY.
         */
        public Definition(String id, String title, String description, long target) {
            this(id, title, description, target, Difficulty.EASY);
        }
    }

    /**
     * All ids are distinct. The two 40 Lines targets match their descriptions if read as
     * milliseconds: 120_000 is two minutes, and 300_001 is one above five minutes, so reaching it
     * means strictly more than five. List.of gives an unmodifiable list that rejects null entries.
     */
    private static final List<Definition> DEFINITIONS = List.of(
            new Definition("first_tetris", "Boom!", "Clear four lines at once in a solo or public online game.", 1, Difficulty.EASY),
            new Definition("first_win", "First victory", "Win a public online match.", 1, Difficulty.EASY),
            new Definition("games_10", "Getting started", "Finish 10 solo or public online games.", 10, Difficulty.EASY),
            new Definition("lines_1000", "Line breaker", "Clear 1,000 lines across solo and public online games.", 1_000, Difficulty.MEDIUM),
            new Definition("sprint_120", "Speedy speed boy", "Finish a solo 40 Lines game in 2 minutes or less.", 120_000, Difficulty.HARD),
            new Definition("standard_under_500", "Below 500", "Lose a solo Standard game with a final score below 500 points.", 1, Difficulty.EASY),
            new Definition("standard_5000", "Amateur", "Reach 5,000 points in a solo Standard game.", 5_000, Difficulty.EASY),
            new Definition("standard_10000", "Experienced", "Reach 10,000 points in a solo Standard game.", 10_000, Difficulty.MEDIUM),
            new Definition("standard_15000", "Expert", "Reach 15,000 points in a solo Standard game.", 15_000, Difficulty.HARD),
            new Definition("garbage_5000", "Garbage Collector", "Reach 5,000 points in a solo Garbage game.", 5_000, Difficulty.EASY),
            new Definition("garbage_10000", "Lord of Garbage", "Reach 10,000 points in a solo Garbage game.", 10_000, Difficulty.MEDIUM),
            new Definition("garbage_15000", "Garbage Tycoon", "Reach 15,000 points in a solo Garbage game.", 15_000, Difficulty.HARD),
            new Definition("tetris_back_to_back", "Twins", "Clear four lines with each of two consecutive pieces. Any other placement breaks the streak.", 2, Difficulty.HARD),
            new Definition("tetris_round_5", "You Can Never Have Too Many Explosions", "Make 5 Tetrises in one solo or public online game.", 5, Difficulty.MEDIUM),
            new Definition("tetris_round_10", "A Worthy Tetris Player", "Make 10 Tetrises in one solo or public online game.", 10, Difficulty.HARD),
            new Definition("tetris_100", "Builder", "Make 100 Tetrises across solo and public online games.", 100, Difficulty.EASY),
            new Definition("combo_3", "Combo master", "Reach Combo x3 by clearing lines with four consecutive pieces in a solo or public online game.", 3, Difficulty.HARD),
            new Definition("combos_50", "Combo collector", "Make 50 combo links across solo and public online games. They do not need to be in one streak.", 50, Difficulty.EASY),
            new Definition("sprint_300", "Taking your time", "Spend more than 5 minutes actively playing one solo 40 Lines game. Paused time does not count.", 300_001, Difficulty.MEDIUM),
            new Definition("garbage_stack_6", "Under pressure", "Have 6 garbage rows on your board at the same time in a solo or public online Garbage game.", 6, Difficulty.HARD),
            new Definition("score_no_hold_10000", "No reserve needed", "Reach 10,000 points in one solo or public online Standard or Garbage game without using Hold.", 10_000, Difficulty.HARD),
            new Definition("lines_5000", "Think You're the Best?", "Clear 5,000 lines across solo and public online games.", 5_000, Difficulty.MEDIUM),
            new Definition("lines_10000", "I'm Tired", "Clear 10,000 lines across solo and public online games.", 10_000, Difficulty.HARD),
            new Definition("tetris_music", "Secret melody", "Type tetris during a game to play the Tetris theme.", 1, Difficulty.MEDIUM),
            new Definition("board_100", "Full house", "Have 100 placed blocks on your board at the same time in a solo or public online game.", 100, Difficulty.HARD)
    );

    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private PlayerAchievements() {
    }

    /**
     * Returns the shared list; attempts to modify it throw UnsupportedOperationException.
     */
    public static List<Definition> definitions() {
        return DEFINITIONS;
    }

    /**
     * Same list as definitions(), under another name.
     */
    public static List<Definition> all() {
        return DEFINITIONS;
    }

    public static int count() {
        return DEFINITIONS.size();
    }

    /**
     * Linear scan in list order; with distinct ids, the first match is the only one. An unknown or
     * null id returns null, since equals(null) is false.
     */
    public static Definition find(String id) {
        for (Definition definition : DEFINITIONS) {
            if (definition.id().equals(id)) return definition;
        }
        return null;
    }
}
