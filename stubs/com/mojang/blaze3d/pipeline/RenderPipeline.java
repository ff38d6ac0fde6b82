/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package com.mojang.blaze3d.pipeline;

/** A named way of drawing; the offscreen drawer treats every pipeline alike. */
public record RenderPipeline(String name) {}
