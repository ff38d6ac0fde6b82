/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
    public static final PlayerSkin DEFAULT =
            new PlayerSkin(new Texture(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")));

    public record Texture(Identifier texturePath) {}
}
