/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package com.mojang.authlib.services.response;

import java.util.UUID;

public record NameAndId(UUID id, String name) {}
