/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package com.mojang.authlib;

import com.mojang.authlib.services.response.NameAndId;
import java.util.Optional;

public interface GameProfileRepository {
    Optional<NameAndId> findProfileByName(String name);
}
