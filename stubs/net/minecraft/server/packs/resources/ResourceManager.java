/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The resources of every mod and of the host: class-path files under /assets/<namespace>/<path>. */
public final class ResourceManager {
    private final ClassLoader packs;

    /** The resource packs in effect: those the class loader sees. */
    public ResourceManager(ClassLoader packs) { this.packs = packs; }

    public Optional<Resource> getResource(Identifier id) {
        URL url = packs.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
