/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.multiplayer;

import java.util.List;

/** The connection to a world's server: the players it lists. */
public final class ClientPacketListener {
    private final List<PlayerInfo> players;

    public ClientPacketListener(List<PlayerInfo> players) { this.players = List.copyOf(players); }

    public PlayerInfo getPlayerInfoIgnoreCase(String name) {
        return players.stream().filter(info -> info.getProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
