/*
 * Drives the leaderboard example screen through a StandInClient test client. Each test writes
 * replay files, and sometimes skin PNGs, to disk, opens the screen and sends clicks, keys, scrolls
 * and drags as command strings. It then checks the list of drawn text and the pixels of the
 * rendered frame. freshClient resets the replay and skin folders, the saved language, name colour
 * and head source before every test, so each one starts in English with nothing saved. The list
 * and the heads appear only after the screen opens, so checks that follow them use stand.await
 * rather than asserting at once.
 */
package net.pritera.tetriscraft.screen;

import static net.pritera.tetriscraft.screen.StandInClient.REPLAYS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.LeaderboardExampleScreen;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureManager;
import net.pritera.tetriscraft.online.VerifiedGameClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LeaderboardScreensTest {
    /**
     * Folder the client reads skins from; freshClient hands its path over through the
     * standin.skins property.
     */
    private static final Path SKINS = Path.of("leaderboard-test-skins");
    /**
     * File the name colour is saved to; the avatar test polls it, because the write finishes after
     * the click.
     */
    private static final Path NAME_COLOR = Path.of("tetrismc-name-color.txt");
    /**
     * File the head source is saved to; it is deleted before each test so the default source
     * applies.
     */
    private static final Path SOURCE = Path.of("tetrismc-avatar-source.txt");
    /**
     * Twenty players, so the list overflows its eleven visible rows; names() also uses this list
     * to pick player names out of the drawn text.
     */
    private static final List<String> NAMES = List.of("Ayla", "Bram", "Cato", "Dara", "Emil", "Fenn", "Gwen", "Hugo",
            "Ines", "Joss", "Kira", "Lorn", "Mira", "Nils", "Otto", "Pia", "Quin", "Rhea", "Sven", "Tove");
    /**
     * FACE is a skin face colour and GOLD the swatch picked in the avatar dialog; the pixel
     * helpers search for these exact ARGB values.
     */
    private static final int FACE = 0xFF2060C0, GOLD = 0xFFFFAA00;
    private StandInClient stand;
    private LeaderboardExampleScreen screen;

    /** English, no replays, no saved colour or head source; the own player is Orla, skins in SKINS. */
    @BeforeEach
    void freshClient() throws IOException {
        StandInClient.clean(REPLAYS);
        StandInClient.clean(SKINS);
        Files.createDirectories(SKINS);
        Files.deleteIfExists(Path.of("tetrismc-language.txt"));
        Files.deleteIfExists(SOURCE);
        // Clears any saved name colour so no row starts out tinted.
        new LeaderboardAppearance().setNameColor(null);
        // The old values are kept so that both properties are set only while the client is built,
        // then put back, and do not leak into other tests.
        String skins = System.getProperty("standin.skins"), player = System.getProperty("standin.player");
        System.setProperty("standin.skins", SKINS.toString());
        System.setProperty("standin.player", "Orla");
        try {
            stand = new StandInClient();
        } finally {
            restore("standin.skins", skins);
            restore("standin.player", player);
        }
    }

    @Test
    void leaderboardDrawsFiltersScrollsAndOpensProfilesAndReplays() throws Exception {
        // Twenty replays, the first the newest, so the list shows them in NAMES order; eleven fit
        // on a page, which is what "1-11 / 20" reports.
        replays(NAMES.toArray(String[]::new));
        open("Ayla");
        assertEquals(NAMES.subList(0, 11), names());
        assertTrue(stand.texts().containsAll(List.of("1-11 / 20", "1,200", "LV", "LN")));
        // Clicking a name opens that player's profile; Back returns to the list, and the first
        // Watch replay drawn belongs to the top row.
        stand.click("Bram");
        assertTrue(stand.texts().containsAll(List.of("Player profile", "Bram", "Statistics")));
        stand.click("Back");
        stand.click("Watch replay");
        assertInstanceOf(GameReplayScreen.class, stand.client.screen());
        assertTrue(stand.texts().stream().anyMatch(text -> text.startsWith("Ayla  ·  Standard")));
        stand.click("Back");
        // Leaving the replay hands back the same screen object, which reads the list again, so the
        // next check waits for it.
        assertSame(screen, stand.client.screen());
        stand.await("the list read again", () -> stand.texts().contains("1-11 / 20"));

        // The query matches part of a name: "ir" leaves two of the twenty, and the count shows the
        // matches with the total in brackets.
        stand.click("Search players...");
        stand.run("type ir");
        assertEquals(List.of("Kira", "Mira"), names());
        assertTrue(stand.texts().contains("1-2 / 2 (20)"));
        // The clipboard holds "ay", and the two ctrl keys put it in place of the query; one name
        // matches, so case is ignored.
        stand.run("clipboard ay", "key 4 ctrl", "key 25 ctrl");
        assertEquals(List.of("Ayla"), names());
        // These keys cut the query down to "a", so all eight names that hold an a match.
        stand.run("key 80 shift", "key 76");
        assertEquals(List.of("Ayla", "Bram", "Cato", "Dara", "Kira", "Mira", "Pia", "Rhea"), names());
        // The X clears the query and brings back the first full page.
        stand.click("X");
        assertTrue(stand.texts().contains("1-11 / 20"));

        // One wheel step down moves three rows, from 1-11 to 4-14.
        stand.run("scroll 200 100 -1");
        stand.await("three rows scrolled", () -> stand.texts().contains("4-14 / 20"));
        // Dragging the thumb 400 GUI pixels down goes past the end of the track and stops on the
        // last page, 10-20, whose bottom row is the last name.
        int[] thumb = thumb();
        stand.run("drag " + thumb[0] + " " + thumb[1] + " 0 400");
        assertTrue(stand.texts().contains("10-20 / 20"));
        assertEquals("Tove", names().getLast());
    }

    @Test
    void profileShowsMergedStatisticsSortsFiltersScrollsAndGoesBack() throws Exception {
        // The saved identity is moved aside so that playerId() makes a fresh one with only the
        // rounds below; finally deletes that fresh file and moves the kept one back.
        Path identity = Path.of("tetriscraft-verified-identity.json"), kept = Path.of("leaderboard-identity-kept.json");
        boolean had = Files.exists(identity);
        if (had) Files.move(identity, kept, StandardCopyOption.REPLACE_EXISTING);
        try {
            // A fresh identity, so the own statistics hold only these rounds.
            LocalPlayerStatistics statistics = new LocalPlayerStatistics(VerifiedGameClient.playerId());
            // 3_725_000 ms is 3725 s, drawn as 1:02:05, and the 1234 lines are drawn as "1 234".
            statistics.recordRound("solo", "solo", 3_725_000, 1234, 5, "loss").join();
            statistics.recordRound("win", "public", 0, 0, 0, "win").join();
            statistics.recordRound("draw", "public", 0, 0, 0, "draw").join();
            replays("Orla", "Ayla");
            open("Ayla");
            stand.click("Ayla");
            // A player with no local statistics shows no status and zero counts.
            assertTrue(stand.texts().contains("Status unavailable"));
            assertEquals("0", valueOf("Lines cleared"));
            stand.click("Back");
            stand.click("Orla");
            // The own profile merges in the local rounds after it opens, so the test waits for the
            // merged line count.
            stand.await("merged statistics", () -> stand.texts().contains("1 234"));
            // One public win and no losses, with the draw counted in the total, make 1 win in 2
            // rounds, which is 50.0%.
            assertTrue(stand.texts().contains("In Tetris"));
            // Draws count towards the win rate without a cell of their own.
            assertEquals(List.of("1", "1:02:05", "1 234", "5", "1", "0", "50.0%"), Stream.of("Solo games",
                    "Playtime", "Lines cleared", "Tetrises", "Public wins", "Public losses", "Win rate")
                    .map(this::valueOf).toList());

            // The achievements tab opens in one order; the difficulty sort puts a different title
            // first.
            stand.click("Achievements");
            assertEquals("Boom!", firstAchievement());
            stand.click("Difficulty: Easy to hard");
            assertEquals("Speedy speed boy", firstAchievement());
            // A filter button shows the current filter, and a click moves it on to the next: all,
            // completed, incomplete. None are completed here, so the completed view is empty.
            stand.click("Show: All achievements");
            assertTrue(stand.texts().contains("No completed achievements"));
            stand.click("Show: Completed achievements");
            assertTrue(stand.texts().contains("Show: Incomplete achievements"));
            // In the incomplete view one wheel step moves two rows, and key 77 reaches the end of
            // the list.
            stand.run("scroll 240 220 -1");
            stand.await("two rows scrolled", () -> "Garbage Tycoon".equals(firstAchievement()));
            stand.run("key 77");
            stand.await("the last row", () -> stand.texts().contains("Combo collector"));
            // Back leaves the profile for the list itself.
            stand.click("Back");
            assertTrue(stand.texts().contains("Search players...") && !stand.texts().contains("Player profile"));

            // A separate 480 by 270 extractor at scale 2 records only the toast's text.
            GuiGraphicsExtractor toast = new GuiGraphicsExtractor(480, 270, 2, new TextureManager(), new Font());
            PlayerProfileData.Achievement boom = PlayerProfileData.empty("id", "Orla", null, null)
                    .achievements().getFirst();
            PlayerProfilePanel panel = new PlayerProfilePanel();
            // At progress 0 the toast draws no text; at 1 it draws its heading and the achievement
            // title, all right of x 240 and below y 200.
            panel.renderToast(toast, screen, 480, 270, boom, 0.0F);
            assertTrue(toast.drawnText().isEmpty());
            panel.renderToast(toast, screen, 480, 270, boom, 1.0F);
            assertEquals(List.of("Achievement unlocked", "Boom!"),
                    toast.drawnText().stream().map(GuiGraphicsExtractor.DrawnText::text).toList());
            assertTrue(toast.drawnText().stream().allMatch(text -> text.x() > 240 && text.y() > 200));
        } finally {
            Files.deleteIfExists(identity);
            if (had) Files.move(kept, identity);
        }
    }

    @Test
    void avatarDialogAppliesSavesAndClearsTheColourAndCyclesTheSource() throws Exception {
        replays("Orla");
        open("Orla");
        assertFalse(shows(GOLD));
        // Key 58 opens the avatar dialog; the gold swatch is found in physical pixels and clicked
        // at half those coordinates, in GUI pixels.
        stand.run("key 58");
        int[] swatch = find(GOLD);
        stand.run("click " + swatch[1] / 2 + " " + swatch[2] / 2);
        // The colour takes effect in memory at once, but the file is written later, hence the
        // await.
        assertEquals("ffaa00", new LeaderboardAppearance().getNameColor());
        stand.await("the colour saved", () -> read(NAME_COLOR).equals("ffaa00"));
        // The source button shows the current source, and one click moves it from NICKNAME to
        // MINECRAFT_ID, saved as "minecraft_id".
        stand.click("NICKNAME");
        assertTrue(stand.texts().contains("MINECRAFT ID"));
        assertEquals(MinecraftPlayerHeads.Source.MINECRAFT_ID, screen.heads.getSource());
        assertEquals("minecraft_id", read(SOURCE));
        // Done closes the dialog, and the own row now draws its name in the chosen gold.
        stand.click("Done");
        assertFalse(stand.texts().contains("AVATAR SETTINGS"));
        assertTrue(shows(GOLD), "the own row's name is gold");

        // Default color removes the colour: the getter returns null, no gold is drawn and the file
        // ends up empty.
        stand.run("key 58");
        stand.click("Default color");
        stand.click("Done");
        assertNull(new LeaderboardAppearance().getNameColor());
        assertFalse(shows(GOLD));
        stand.await("the colour cleared", () -> read(NAME_COLOR).isEmpty());
    }

    @Test
    void headsShowSkinFacesFallBackToSteveAndCloseCompletesPendingLookups() throws Exception {
        // Only the first player has a skin on disk; the second must get the default head.
        skin("Ayla", 64, FACE, 0);
        replays("Ayla", "Ghost");
        open("Ayla");
        // The default head comes back as a hex string; its first eight digits, forced opaque, give
        // the colour the test looks for on screen.
        String steve = new MinecraftPlayerHeads().getSteveHead(stand.client);
        int steveForehead = 0xFF000000 | Integer.parseUnsignedInt(steve.substring(0, 8), 16);
        stand.await("both heads", () -> shows(FACE) && shows(steveForehead));
        // The 8 by 8 face covers 16 by 16 physical pixels at scale 2, so 256 pixels carry its
        // colour.
        assertEquals(16 * 16, find(FACE)[0], "an 8x8 face at GUI scale 2");

        // A lookup for a name with no skin is still pending when the screen is closed.
        CompletableFuture<String> pending = screen.heads.prepareSelectedHead(stand.client, "Zed");
        assertFalse(pending.isDone());
        // Closing the screen with key 41 completes the pending lookup with the default head.
        stand.run("key 41");
        assertNull(stand.client.screen());
        assertEquals(steve, pending.getNow(null));
    }

    @Test
    void headsBlendTheHatReadLegacySkinsAndNeverLookUpInvalidNames() throws Exception {
        // A white hat at alpha 0x80 over the blue face gives the blended colour checked below; the
        // 32-pixel-tall skin uses the older layout and still shows its face.
        skin("Ayla", 64, FACE, 0x80FFFFFF);
        skin("Bram", 32, GOLD, 0);
        // A name with a space is never looked up, so its green face never appears.
        skin("Bad Name", 64, 0xFF00FF00, 0);
        replays("Ayla", "Bram", "Bad Name");
        open("Ayla");
        // (255 * 128 + 0x20 * 127 + 127) / 255 = 0x90, and so on for green and blue.
        stand.await("the blended and the legacy head", () -> shows(0xFF90B0E0) && shows(GOLD));
        assertFalse(shows(FACE));
        assertFalse(shows(0xFF00FF00));
    }

    @Test
    void searchCapsCodePointsKeepsPairsWholeDropsControlsAndLetsTabGo() throws Exception {
        // Three replays, the middle one with an empty player name.
        replays("Kyra", "", "Nils");
        open("Kyra");
        stand.click("Search players...");
        // A blank name is shown and found as "Player".
        stand.run("type PLAY");
        assertEquals(List.of("Player"),
                stand.texts().stream().filter(Set.of("Kyra", "Player", "Nils")::contains).toList());
        // The line break in the clipboard is dropped when it is pasted, so the query matches one
        // name of three.
        stand.client.setClipboard("Ky\nra");
        stand.run("key 4 ctrl", "key 25 ctrl");
        assertTrue(stand.texts().containsAll(List.of("Kyra", "1-1 / 1 (3)")));

        // Seventy letters are typed, but the field keeps 64.
        stand.run("key 4 ctrl", "type " + "a".repeat(70));
        assertTrue(stand.texts().contains("a".repeat(64)));
        // Two presses of key 42 take the 64 letters down to 62. Of the three surrogate pairs
        // typed, only two fit under the cap of 64 code points, and the last press removes the
        // final pair whole, leaving 62 letters and one pair.
        stand.run("key 42", "key 42", "type \uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", "key 42");
        assertTrue(stand.texts().contains("a".repeat(62) + "\uD83D\uDE00"));

        // Once the query is emptied, key 43 moves focus off the field, so the typed letters never
        // reach it; the placeholder and the unfiltered count come back.
        stand.run("key 4 ctrl", "key 76", "key 43", "type Nils");
        assertTrue(stand.texts().containsAll(List.of("Search players...", "1-3 / 3")));
    }

    @Test
    void nameColoursAreSixHexDigitsNormalizedOrRefused() {
        // normalizeNameColor trims and lowercases six hex digits and returns null for a leading #
        // or too few digits; the setter throws on other text.
        assertEquals("ffaa00", LeaderboardAppearance.normalizeNameColor(" FFAA00 "));
        assertNull(LeaderboardAppearance.normalizeNameColor("#ffaa00"));
        assertNull(LeaderboardAppearance.normalizeNameColor("ffaa0"));
        assertThrows(IllegalArgumentException.class, () -> new LeaderboardAppearance().setNameColor("gold"));
        // getColorArgb adds an opaque alpha to a valid colour and returns the fallback for
        // anything else.
        assertEquals(0xFF123456, LeaderboardAppearance.getColorArgb("123456", 0));
        assertEquals(7, LeaderboardAppearance.getColorArgb("xyz", 7));
    }

    /**
     * Opens a new screen and waits until the given name is drawn, because the list fills in after
     * the screen opens.
     */
    private void open(String firstRow) {
        screen = new LeaderboardExampleScreen();
        stand.client.gui.setScreen(screen);
        stand.await(firstRow, () -> stand.texts().contains(firstRow));
    }

    /** Replays by these players, the first the newest, each two frames: level 1, lines 1. */
    private static void replays(String... players) throws IOException {
        for (int i = 0; i < players.length; i++) {
            // Both frames use one colour, so pixel checks cannot tell these replays' frames apart.
            Path file = StandInClient.writeReplay("board-" + i + ".tcr", players[i], "standard", 1000,
                    new long[] {0, 500}, 0xFFE01010, 0xFFE01010);
            // Times fall by one second per index, so index 0 is the newest and sorts first.
            Files.setLastModifiedTime(file, FileTime.fromMillis(2_000_000_000L - i * 1000L));
        }
    }

    /** A skin whose face is one colour, with a hat layer of another over it. */
    private static void skin(String name, int height, int face, int hat) throws IOException {
        // The face fills x and y 8 to 15, and the hat the same rows 32 columns to the right, x 40
        // to 47; both regions fit in images 32 or 64 tall.
        BufferedImage image = new BufferedImage(64, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 8; y < 16; y++)
            for (int x = 8; x < 16; x++) {
                image.setRGB(x, y, face);
                image.setRGB(x + 32, y, hat);
            }
        ImageIO.write(image, "png", SKINS.resolve(name + ".png").toFile());
    }

    /**
     * Keeps only the NAMES entries, in drawn order, so labels and counts are left out.
     */
    private List<String> names() {
        return stand.texts().stream().filter(NAMES::contains).toList();
    }

    /**
     * A value is the text drawn right after its label.
     */
    private String valueOf(String label) {
        List<String> shown = stand.texts();
        return shown.get(shown.indexOf(label) + 1);
    }

    /**
     * Titles come from all the achievement definitions; the first one drawn is the top visible
     * row, or null if none is drawn.
     */
    private String firstAchievement() {
        Set<String> titles = PlayerAchievements.definitions().stream().map(PlayerAchievements.Definition::title)
                .collect(Collectors.toSet());
        return stand.texts().stream().filter(titles::contains).findFirst().orElse(null);
    }

    private boolean shows(int color) {
        return find(color)[0] > 0;
    }

    /** How many pixels of the frame have this colour, and where the first is, in physical pixels. */
    private int[] find(int color) {
        BufferedImage image = stand.frame().image();
        int[] found = {0, -1, -1};
        // The post-increment counts every match, but the position is recorded only on the first,
        // while the count was still 0.
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) == color && found[0]++ == 0) {
                    found[1] = x;
                    found[2] = y;
                }
        return found;
    }

    /** The middle of the leaderboard's scrollbar thumb in GUI pixels: the column most of its fill colour. */
    private int[] thumb() {
        // For each column it counts pixels in the thumb's fill colour and keeps their span; the
        // column with the most wins.
        BufferedImage image = stand.frame().image();
        int best = 0, column = 0, top = 0, bottom = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            int count = 0, first = -1, last = -1;
            for (int y = 0; y < image.getHeight(); y++)
                if (image.getRGB(x, y) == 0xFF6F6F6F) { count++; if (first < 0) first = y; last = y; }
            if (count > best) { best = count; column = x; top = first; bottom = last; }
        }
        // Halving turns physical pixels into GUI pixels: a span from y 100 to 140 gives (100 +
        // 140) / 4 = 60, its middle.
        return new int[] {column / 2, (top + bottom) / 4};
    }

    /**
     * A missing or unreadable file reads as "?", so an await that polls it keeps waiting instead
     * of throwing.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException missing) {
            return "?";
        }
    }

    /**
     * A null old value means the property was unset, so it is cleared; System.setProperty would
     * refuse a null value.
     */
    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }
}
