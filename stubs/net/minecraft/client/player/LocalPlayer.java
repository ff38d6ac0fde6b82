/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;

/** The player in a world; the stand-in client stays at the menus, so it has none unless a caller sets one. */
public final class LocalPlayer {
    private final GameProfile profile;
    private final PlayerSkin skin;

    public LocalPlayer(GameProfile profile, PlayerSkin skin) {
        this.profile = profile;
        this.skin = skin;
    }

    public GameProfile getGameProfile() { return profile; }

    public PlayerSkin getSkin() { return skin; }
}
