/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Plays a sound when its event is declared: the host's own `minecraft` events always, a mod's when
 * its assets/<namespace>/sounds.json names it. Looping sounds stay active until stopped.
 */
public final class SoundManager {
    private final ResourceManager resources;
    private final Map<String, JsonObject> declared = new HashMap<>();
    private final Set<SoundInstance> active = new LinkedHashSet<>();

    public SoundManager(ResourceManager resources) { this.resources = resources; }

    public SoundEngine.PlayResult play(SoundInstance sound) {
        Identifier id = sound.getLocation();
        if (!"minecraft".equals(id.getNamespace()) && !declarations(id.getNamespace()).has(id.getPath())) {
            System.out.println("sound: " + id + " is not declared, not started");
            return SoundEngine.PlayResult.NOT_STARTED;
        }
        // Nothing is heard: a start is only printed to standard output.
        System.out.println("sound: " + id + " started" + (sound.isLooping() ? ", looping" : ""));
        // Only looping sounds are recorded, so isActive is false at once for a one-shot sound,
        // whereas the real manager reports any sound still playing.
        if (sound.isLooping()) active.add(sound);
        return SoundEngine.PlayResult.STARTED;
    }

    public boolean isActive(SoundInstance sound) { return active.contains(sound); }

    public void stop(SoundInstance sound) {
        if (active.remove(sound)) System.out.println("sound: " + sound.getLocation() + " stopped");
    }

    private JsonObject declarations(String namespace) {
        // Each namespace's sounds.json is read once and cached, with no reload when resources
        // change.
        return declared.computeIfAbsent(namespace, key -> {
            Resource file = resources.getResource(Identifier.fromNamespaceAndPath(key, "sounds.json")).orElse(null);
            if (file == null) return new JsonObject();
            try (Reader reader = new InputStreamReader(file.open(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException | RuntimeException unreadable) {
                return new JsonObject();
            }
        });
    }
}
