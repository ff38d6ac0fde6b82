/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Services;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client, headless: it shows one screen at a time, draws it offscreen on request and runs the
 * tasks given to {@link #execute} on its own thread, in {@link #runTasks()}. Settings are system
 * properties: `standin.width` and `standin.height` (GUI pixels, 480x270), `standin.guiScale` (2),
 * `standin.player` (the player's name, "Player") and `standin.skins` (the skins folder, "skins").
 */
public final class Minecraft implements Executor {
    public LocalPlayer player;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private final Window window = new Window(Integer.getInteger("standin.width", 480),
            Integer.getInteger("standin.height", 270), Integer.getInteger("standin.guiScale", 2));
    private final ResourceManager resourceManager;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager;
    private final MusicManager musicManager = new MusicManager();
    private final Path skins = Path.of(System.getProperty("standin.skins", "skins"));
    private final SkinManager skinManager = new SkinManager(skins, textureManager);
    private final Services services = Services.skinFolder(skins);
    private final User user;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Screen screen;
    private String clipboard = "";

    public Minecraft() {
        this(new ResourceManager(Minecraft.class.getClassLoader()));
    }

    public Minecraft(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.soundManager = new SoundManager(resourceManager);
        String name = System.getProperty("standin.player", "Player");
        user = new User(name, Services.id(name));
    }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, as the client's thread does once a frame. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        System.out.println("screen: " + describe(next));
    }

    public Screen screen() { return screen; }

    public static String describe(Screen screen) {
        return screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"";
    }

    /** Draws the open screen with the mouse at the given GUI position. */
    public GuiGraphicsExtractor render(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                window.getGuiScale(), textureManager, font);
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        graphics.finish();
        return graphics;
    }

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }

    public SoundManager getSoundManager() { return soundManager; }

    public MusicManager getMusicManager() { return musicManager; }

    public Window getWindow() { return window; }

    public GameProfile getGameProfile() { return new GameProfile(user.getProfileId(), user.getName()); }

    public SkinManager getSkinManager() { return skinManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public Services services() { return services; }

    /** Null: the stand-in client is at the menus, not connected to a world. */
    public ClientPacketListener getConnection() { return null; }

    public User getUser() { return user; }
}
