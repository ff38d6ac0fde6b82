/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerSkin;

/** Loads a player's skin from `<name>.png` in the skins folder into a registered texture. */
public final class SkinManager {
    private final Path folder;
    private final TextureManager textures;
    private final Map<String, CompletableFuture<Optional<PlayerSkin>>> loaded = new ConcurrentHashMap<>();

    public SkinManager(Path folder, TextureManager textures) {
        this.folder = folder;
        this.textures = textures;
    }

    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        String name = profile.name().toLowerCase(Locale.ROOT);
        return loaded.computeIfAbsent(name, key -> CompletableFuture.supplyAsync(() -> load(profile.name()),
                Util.nonCriticalIoPool().forName("skins")));
    }

    /** The skin once loaded, the default skin until then or when there is none. */
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        CompletableFuture<Optional<PlayerSkin>> future = get(profile);
        return () -> future.getNow(Optional.empty()).orElse(PlayerSkin.DEFAULT);
    }

    private Optional<PlayerSkin> load(String name) {
        Path file = folder.resolve(name + ".png");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try (InputStream stream = Files.newInputStream(file)) {
            Identifier id = Identifier.withDefaultNamespace("skins/" + name.toLowerCase(Locale.ROOT));
            textures.register(id, new DynamicTexture(() -> "skin " + name, NativeImage.read(stream)));
            return Optional.of(new PlayerSkin(new PlayerSkin.Texture(id)));
        } catch (IOException unreadable) {
            return Optional.empty();
        }
    }
}
