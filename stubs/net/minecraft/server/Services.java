/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.minecraft.SessionService;
import com.mojang.authlib.services.ProfileResult;
import com.mojang.authlib.services.response.NameAndId;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The profile services. The stand-in's account server is a folder of skins: a player is known
 * when the folder holds `<name>.png`, and the id is the offline id of that name.
 */
public record Services(GameProfileRepository profileRepository, SessionService sessionService) {
    public static Services skinFolder(Path folder) {
        return new Services(name -> known(folder, name).map(found -> new NameAndId(id(found), found)),
                (id, requireSecure) -> names(folder).filter(name -> id(name).equals(id)).findFirst()
                        .map(name -> new ProfileResult(new GameProfile(id, name))).orElse(null));
    }

    public static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Optional<String> known(Path folder, String name) {
        return names(folder).filter(candidate -> candidate.equalsIgnoreCase(name)).findFirst();
    }

    private static Stream<String> names(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".png"))
                    .map(file -> file.substring(0, file.length() - 4)).toList().stream();
        } catch (IOException missing) {
            return Stream.empty();
        }
    }
}
