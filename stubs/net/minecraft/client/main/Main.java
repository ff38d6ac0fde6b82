/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.imageio.ImageIO;
import net.fabricmc.loader.ModLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Starts the headless client, loads the mods, then takes commands from standard input, one a
 * line (see {@link #run}). Codes are USB-HID usage ids; positions are GUI pixels.
 */
public final class Main {
    private final Minecraft client;
    private int mouseX = -1;
    private int mouseY = -1;

    public Main(Minecraft client) { this.client = client; }

    /**
     * The real client's main parses launch options and opens a game window; this one boots a
     * headless client with no window and then drives it from scripted lines read on standard
     * input.
     */
    public static void main(String[] args) throws Exception {
        Main main = new Main(boot());
        main.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public static Minecraft boot() throws IOException, ReflectiveOperationException {
        Minecraft client = new Minecraft();
        ModLoader.initializeClientMods();
        return client;
    }

    public void run(BufferedReader input) throws IOException, InterruptedException {
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.trim().equals("quit")) break;
            try {
                command(line.trim());
            } catch (RuntimeException invalid) {
                System.out.println("error: " + invalid.getMessage());
            }
        }
    }

    /**
     * key CODE [shift] [ctrl], press CODE [shift] [ctrl], release CODE, click X Y, drag X0 Y0 X1 Y1,
     * scroll X Y AMOUNT, type TEXT, clipboard TEXT, wait MS, render FILE.png, screen.
     */
    public void command(String line) throws IOException, InterruptedException {
        String[] words = line.split(" ");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        Screen screen = client.screen();
        List<String> flags = List.of(words).subList(Math.min(2, words.length), words.length);
        int modifiers = (flags.contains("shift") ? KeyEvent.SHIFT : 0) | (flags.contains("ctrl") ? KeyEvent.CONTROL : 0);
        switch (words[0]) {
            case "key" -> {
                // Codes go straight into the event as USB-HID usage ids, while real Minecraft key
                // events carry GLFW key codes, so a script must use HID numbers here.
                if (screen != null) screen.keyPressed(new KeyEvent(number(words[1]), modifiers));
                frame();
                if (client.screen() != null) client.screen().keyReleased(new KeyEvent(number(words[1]), 0));
            }
            case "press" -> { if (screen != null) screen.keyPressed(new KeyEvent(number(words[1]), modifiers)); }
            case "release" -> { if (screen != null) screen.keyReleased(new KeyEvent(number(words[1]), 0)); }
            case "click" -> {
                move(number(words[1]), number(words[2]));
                if (screen != null) screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, 1), false);
                frame();
                if (client.screen() != null) client.screen().mouseReleased(new MouseButtonEvent(mouseX, mouseY, 1));
            }
            case "drag" -> {
                move(number(words[1]), number(words[2]));
                if (screen != null) screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, 1), false);
                int fromX = mouseX, fromY = mouseY;
                move(number(words[3]), number(words[4]));
                if (screen != null) {
                    screen.mouseDragged(new MouseButtonEvent(mouseX, mouseY, 1), mouseX - fromX, mouseY - fromY);
                    screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, 1));
                }
            }
            case "scroll" -> {
                move(number(words[1]), number(words[2]));
                if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
            }
            case "type" -> { if (screen != null) rest.codePoints().forEach(screen::charTyped); }
            case "clipboard" -> client.setClipboard(rest);
            case "wait" -> {
                long end = System.nanoTime() + number(words[1]) * 1_000_000L;
                while (System.nanoTime() < end) {
                    frame();
                    Thread.sleep(Math.max(0, Math.min(50, (end - System.nanoTime()) / 1_000_000L)));
                }
            }
            case "render" -> {
                client.runTasks();
                File file = new File(rest);
                ImageIO.write(client.render(mouseX, mouseY).image(), "png", file);
                System.out.println("render: " + file.getAbsolutePath());
            }
            case "screen" -> System.out.println("screen: " + Minecraft.describe(screen));
            default -> throw new IllegalArgumentException("unknown command: " + words[0]);
        }
        frame();
    }

    /** One frame of the client's loop: queued tasks, then drawing (the picture is not kept). */
    private void frame() {
        client.runTasks();
        client.render(mouseX, mouseY);
    }

    private void move(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    private static int number(String word) { return Integer.parseInt(word); }
}
