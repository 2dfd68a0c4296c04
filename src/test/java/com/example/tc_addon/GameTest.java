/*
 * Base for the game tests. Before each test it deletes the config/ and world/ folders under the
 * working directory, constructs the mod through Game, loads the config, starts a server at day 0
 * and logs in Steve. After each test it posts logout and then server-stopped. Subclasses drive the
 * mod only through Game's events and calls and read results back from ColonyConfig,
 * ColonyWorldState and the collected prompt parts, which hold static state, so each test relies on
 * this reset.
 */
package com.example.tc_addon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import game.Game;
import me.sshcrack.mc_talking.api.prompt.PromptContribution;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the mod as the game does (stubs/game/Game.java), with fresh config/ and world/ folders. */
abstract class GameTest {
    static final Path CONFIG = Path.of("config", "colony_personalities", "config.json");
    /**
     * restart writes this file before starting the server, and the start is when the mod reads
     * world state.
     */
    static final Path STATE = Path.of("world", "data", "colony_personalities", "colony_state.json");

    /**
     * Each test instance gets a new CitizenData, so happiness modifiers start empty in every test.
     */
    final AbstractEntityCitizen citizen = Game.citizen(Game.CITIZEN_ID);
    MinecraftServer server;
    ServerPlayer player;

    @BeforeEach
    void startGame() throws IOException {
        // The folders are deleted before startMod and load, so each test begins with a freshly
        // created default config and no saved world state.
        delete(Path.of("config"));
        delete(Path.of("world"));
        Game.startMod();
        ColonyConfig.load();
        server = Game.startServer(0);
        // An offline login makes the UUID from the name, so Steve's UUID is the same in every test
        // and in saved state keys.
        player = Game.logIn("Steve");
    }

    @AfterEach
    void stopGame() {
        // Logout comes before the stop, as in Game.main; the stop clears the in-memory affinities,
        // as JobsTest shows.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** Writes the config (single quotes allowed) and loads it, as an admin's edit and a restart would. */
    static void config(String json) throws IOException {
        // Every apostrophe becomes a double quote, so a value written through this helper cannot
        // contain an apostrophe.
        Files.writeString(CONFIG, json.replace('\'', '"'));
        ColonyConfig.load();
    }

    /** Stops the server and starts it again at the given day, with the given world state file if any. */
    void restart(long day, String state) throws IOException {
        // The old server is stopped before the state file is written, so the new start reads the
        // file given here; with null, whatever the mod saved stays.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        if (state != null) {
            Files.createDirectories(STATE.getParent());
            Files.writeString(STATE, state.replace('\'', '"'));
        }
        server = Game.startServer(day);
    }

    /**
     * Ticks are absolute game time at 24000 per day, and the tests pick them to fall inside or
     * outside cooldowns and daily limits.
     */
    void say(String text, long tick) {
        Game.say(player, citizen, text, tick);
    }

    int affinity() {
        return ColonyWorldState.affinity(player.getUUID(), citizen.getUUID());
    }

    List<PromptContribution> direct() {
        // A direct talk is not a controlled turn, names Steve as the player and uses Game.COLONY.
        return Game.prompt(PromptTarget.CITIZEN_ROLEPLAY, false, citizen.getUUID(), player.getUUID(), Game.COLONY);
    }

    List<PromptContribution> ambient(int colony) {
        // An ambient exchange has no player, and the caller picks the colony.
        return Game.prompt(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, false, citizen.getUUID(), null, colony);
    }

    /** The text of the mod's prompt part with that name, or null. */
    static String part(List<PromptContribution> parts, String name) {
        // The mod's parts have ids prefixed with its MOD_ID and a colon, and only the first match
        // counts.
        return parts.stream().filter(p -> p.id().equals(ExampleAddon.MOD_ID + ":" + name))
                .map(PromptContribution::text).findFirst().orElse(null);
    }

    private static void delete(Path folder) throws IOException {
        if (Files.notExists(folder)) return;
        try (Stream<Path> paths = Files.walk(folder)) {
            // Walk also returns the folder itself; reverse order puts every entry's children
            // before it, so each directory is empty by the time it is deleted.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
