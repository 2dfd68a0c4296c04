// Stand-in for the game's player entity.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class Player {
    private final GameProfile profile;

    /**
     * Takes only the profile, unlike the game's Player, which is also built with a level, a
     * position and a rotation.
     */
    public Player(GameProfile profile) { this.profile = profile; }

    public UUID getUUID() { return profile.getId(); }

    public GameProfile getGameProfile() { return profile; }
}
