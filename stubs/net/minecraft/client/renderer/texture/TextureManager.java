/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** Registered textures by id; an id nothing registered gives an empty texture that draws nothing. */
public final class TextureManager {
    private static final AbstractTexture MISSING = new AbstractTexture() {};
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public AbstractTexture getTexture(Identifier id) { return textures.getOrDefault(id, MISSING); }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public void release(Identifier id) {
        AbstractTexture previous = textures.remove(id);
        if (previous != null) previous.close();
    }
}
