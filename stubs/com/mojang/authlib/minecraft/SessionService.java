/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package com.mojang.authlib.minecraft;

import com.mojang.authlib.services.ProfileResult;
import java.util.UUID;

public interface SessionService {
    /** Null when no such player is known. */
    ProfileResult fetchProfile(UUID id, boolean requireSecure);
}
