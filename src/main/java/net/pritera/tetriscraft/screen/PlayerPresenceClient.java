package net.pritera.tetriscraft.screen;

/** Presence of a player as the leaderboard and profile panels show it. */
public final class PlayerPresenceClient {
    public enum State { ONLINE, OFFLINE, UNKNOWN }

    private PlayerPresenceClient() {}
}
