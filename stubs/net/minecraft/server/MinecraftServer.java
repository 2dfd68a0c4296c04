// Stand-in for the game's server: a world folder and an overworld at a given day time.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final ServerLevel overworld;

    public MinecraftServer(Path worldFolder, long dayTime) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(dayTime);
    }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.path()).normalize(); }

    public ServerLevel overworld() { return overworld; }
}
