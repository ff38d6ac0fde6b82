/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package com.mojang.authlib.services;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {}
