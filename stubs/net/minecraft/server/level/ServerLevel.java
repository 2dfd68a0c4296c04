// Stand-in for the game's server-side world: only its day time.
package net.minecraft.server.level;

public class ServerLevel {
    private final long dayTime;

    public ServerLevel(long dayTime) { this.dayTime = dayTime; }

    public long getDayTime() { return dayTime; }
}
