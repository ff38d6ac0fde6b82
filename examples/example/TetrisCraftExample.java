package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.pritera.tetriscraft.screen.GameReplayScreen;
import net.pritera.tetriscraft.screen.LocalGameReplays;
import net.pritera.tetriscraft.screen.ReplayLibraryScreen;
import net.pritera.tetriscraft.screen.ReplayPainter;
import net.pritera.tetriscraft.screen.TetrisLocalization;

/**
 * The one example. It plays the host's part (boots the stand-in client, which loads the mod) and
 * the part of the mod's missing menu (opens the screen named by the argument), then hands over to
 * the stand-in client's command loop on standard input.
 */
public final class TetrisCraftExample {
    private TetrisCraftExample() {}

    public static void main(String[] args) throws Exception {
        Minecraft client = Main.boot();
        String screen = args.length == 0 ? "replays" : args[0];
        switch (screen) {
            case "replays" -> openReplays(client, new ReplayPainter(new TetrisLocalization()));
            case "leaderboard" -> client.gui.setScreen(new LeaderboardExampleScreen());
            case "theme" -> client.gui.setScreen(new ThemeExampleScreen());
            default -> throw new IllegalArgumentException("Unknown screen: " + screen + " (replays, leaderboard, theme)");
        }
        new Main(client).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /**
     * The replay library over the local replays: Refresh lists them, Delete deletes, Watch loads
     * one and plays it with the library as parent, or shows the library's load error.
     */
    public static ReplayLibraryScreen openReplays(Minecraft client, GameReplayScreen.Painter painter) {
        ReplayLibraryScreen[] library = new ReplayLibraryScreen[1];
        library[0] = new ReplayLibraryScreen(null, null, painter,
                entry -> LocalGameReplays.load(entry).whenComplete((replay, failure) -> client.execute(() -> {
                    if (failure != null) library[0].setLoadError("Replay unavailable");
                    else client.gui.setScreen(new GameReplayScreen(library[0], replay, painter));
                })),
                LocalGameReplays::list, LocalGameReplays::delete);
        client.gui.setScreen(library[0]);
        return library[0];
    }
}
