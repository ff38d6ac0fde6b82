/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;

/** Finds every fabric.mod.json on the class path and runs the mods' client entrypoints. */
public final class ModLoader {
    private ModLoader() {}

    /** Returns the ids of the mods loaded. */
    public static List<String> initializeClientMods() throws IOException, ReflectiveOperationException {
        List<String> loaded = new ArrayList<>();
        for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            if (entrypoints.has("client")) {
                for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                    String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    Object created = Class.forName(name).getDeclaredConstructor().newInstance();
                    ((ClientModInitializer) created).onInitializeClient();
                }
            }
            String id = mod.get("id").getAsString();
            System.out.println("mod: loaded " + id + " " + (mod.has("version") ? mod.get("version").getAsString() : ""));
            loaded.add(id);
        }
        return loaded;
    }
}
