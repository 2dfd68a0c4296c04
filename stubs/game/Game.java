// Plays the game's part, and no more: NeoForge constructs the mod, the server starts, a player logs in and talks
// to one MineColonies citizen through Talking Colonists. Each line on standard input is what the player says.
// Arguments: the player's name and the world's day, both optional. Not part of the mod.
package game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.example.tc_addon.ExampleAddon;
import com.minecolonies.api.colony.CitizenData;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.authlib.GameProfile;
import me.sshcrack.mc_talking.api.conversation.CitizenConversationService;
import me.sshcrack.mc_talking.api.conversation.ConversationKind;
import me.sshcrack.mc_talking.api.conversation.ConversationUtteranceEvent;
import me.sshcrack.mc_talking.api.prompt.CitizenPromptService;
import me.sshcrack.mc_talking.api.prompt.PromptContribution;
import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class Game {
    public static final UUID CITIZEN_ID = UUID.fromString("0c0105e5-0000-4000-8000-000000000001");
    public static final int COLONY = 1;

    private Game() {}

    public static void main(String[] args) throws IOException {
        String name = args.length > 0 ? args[0] : "Steve";
        long day = args.length > 1 ? Long.parseLong(args[1]) : 0;
        long tick = day * 24000L;
        startMod();
        MinecraftServer server = startServer(day);
        ServerPlayer player = logIn(name);
        AbstractEntityCitizen citizen = citizen(CITIZEN_ID);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            tick += 1200;
            say(player, citizen, line, tick);
            System.out.println("== " + name + " says: " + line);
            print(prompt(PromptTarget.CITIZEN_ROLEPLAY, false, CITIZEN_ID, player.getUUID(), COLONY));
        }
        System.out.println("== Ambient conversation in colony " + COLONY);
        print(prompt(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, false, CITIZEN_ID, null, COLONY));
        System.out.println("== Happiness modifiers: " + citizen.getCitizenData().getCitizenHappinessHandler().getModifiers());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** NeoForge constructs the @Mod class with the mod's event bus and its container. */
    public static void startMod() {
        new ExampleAddon(BusBuilder.builder().build(), new ModContainer());
    }

    /** The server of the world in the folder world/, at the start of the given day. */
    public static MinecraftServer startServer(long day) {
        MinecraftServer server = new MinecraftServer(Path.of("world"), day * 24000L);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** A player logs in; an offline server makes the UUID from the name. */
    public static ServerPlayer logIn(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(new GameProfile(id, name));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public static AbstractEntityCitizen citizen(UUID id) {
        return new AbstractEntityCitizen(id, new CitizenData()) {};
    }

    /** Talking Colonists hands what the player said to its utterance listeners. */
    public static void say(ServerPlayer player, AbstractEntityCitizen citizen, String text, long tick) {
        CitizenConversationService.publish(new ConversationUtteranceEvent(ConversationKind.PLAYER,
                ConversationUtteranceEvent.Speaker.PLAYER, player.getUUID(), citizen, text, tick));
    }

    /** Talking Colonists gathers the prompt parts for a citizen's next reply. */
    public static List<PromptContribution> prompt(PromptTarget target, boolean controlledTurn,
                                                  UUID citizenId, UUID playerId, int colonyId) {
        return CitizenPromptService.collect(new PromptContributionContext(target,
                new PromptContributionContext.Session(controlledTurn),
                new PromptContributionContext.View(citizenId, playerId, new PromptContributionContext.Colony(colonyId))));
    }

    private static void print(List<PromptContribution> parts) {
        for (PromptContribution part : parts) System.out.println("[" + part.id() + "] " + part.title() + "\n    " + part.text());
    }
}
