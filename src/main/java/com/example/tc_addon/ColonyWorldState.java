/*
 * Keeps per-world colony state: each colony's folklore story and its start day, player-citizen
 * affinity scores, and per-citizen daily and cooldown limits on mood effects. Server start loads
 * it from a JSON file under the world's data folder, and server stop discards it. In between, the
 * methods that change state save the whole file at once. The file field acts as an on/off switch:
 * while it is null, storyFor, adjustAffinity, canApplyMood and markMoodApplied return early.
 * Stored state is guarded by the class lock, which the lifecycle handlers share. Online player
 * names live in a separate concurrent map fed by login and logout events.
 */
package com.example.tc_addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class ColonyWorldState {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Story ids as stored in the JSON; isCurrentStory treats any other stored value as outdated.
     */
    private static final String COMMITTEE = "committee";
    private static final String SPIRITS = "spirits";
    private static final String SIMULATION = "simulation_theory";
    /**
     * Each row is one chapter as {title, description}; buildGuidance indexes rows 0 to 3, so each
     * table must keep four rows.
     */
    private static final String[][] COMMITTEE_STAGES = {
            {"Local whispers", "A few citizens hint at a harmless but secretive civic committee. Nobody can say for sure if it is a real organization or a joke."},
            {"Contradictory accounts", "People disagree about invitations, meetings and votes. Some deny any knowledge; a few claim they received strange invitations."},
            {"Taking sides", "Some citizens quietly approve of the supposed committee, others distrust it. Rumors disagree about its purpose and members, without proving anything."},
            {"An unresolved tradition", "The committee is established local folklore. Different citizens hold stable, conflicting beliefs and react to old rumors, but no one reveals a definitive truth."}
    };
    /**
     * Same four-row {title, description} layout as the committee table.
     */
    private static final String[][] SPIRIT_STAGES = {
            {"First whispers", "Some townsfolk describe faint footsteps, a familiar whistle or a glimpse of someone just beyond the lantern light. Each incident has a possible ordinary explanation."},
            {"More witnesses", "Accounts of strange sounds and fleeting figures multiply. Some citizens think of departed family fondly; others dismiss stories as tired minds and shadows."},
            {"Personal stories", "A few citizens speak of eerie but deeply personal experiences. Believers, skeptics and worried friends compare conflicting details, with no proof of spirits."},
            {"Living with uncertainty", "The colony has its own quiet customs and competing views around these reports. Comfort, fear and skepticism coexist. The cause remains forever uncertain."}
    };
    private static final String[][] SIMULATION_STAGES = {
            {"A sense of repetition", "Some citizens notice familiar coincidences, days that feel alike, or odd gaps in memory. They have no special knowledge of the cause."},
            {"Uncomfortable patterns", "One or two curious citizens wonder why certain routines repeat so precisely. Others explain it as habit, exhaustion, or coincidence."},
            {"Private questions", "A small group quietly questions whether the world follows rules they cannot perceive. Their examples are contradictory and inconclusive; they do not know the answer."},
            {"Unresolved unease", "The idea becomes a subtle local philosophical disagreement. Some suspect something about existence is strange, some dismiss it, and nobody ever figures it out."}
    };
    /**
     * Result of storyFor: stage is 1-based (1 to 4), while guidance was built from the matching
     * 0-based row.
     */
    public record StorySnapshot(String id, int stage, String guidance) {}
    /**
     * Maps player UUID to profile name for logged-in players; concurrent because login and logout
     * events touch it outside the class lock.
     */
    private static final Map<UUID, String> ONLINE_PLAYER_NAMES = new ConcurrentHashMap<>();
    /**
     * Set at server start and cleared at stop; volatile so currentDay can read it without the
     * lock.
     */
    private static volatile MinecraftServer activeServer;

    /**
     * Gson-serialized state with string keys. Relationship keys are "player:citizen", daily-use
     * keys append ":day", and mood cooldown keys are the citizen UUID.
     */
    public static final class Data {
        public Map<String, String> colonyStories = new HashMap<>();
        public Map<String, Long> colonyStoryStartDays = new HashMap<>();
        public Map<String, Integer> affinities = new HashMap<>();
        public Map<String, Integer> affinityDailyUses = new HashMap<>();
        public Map<String, Integer> happinessDailyUses = new HashMap<>();
        public Map<String, Long> nextMoodAllowedTick = new HashMap<>();
    }

    /**
     * JSON path, or null when no world is loaded or loading failed; save and the state methods
     * return early on null.
     */
    private static Path file;
    private static Data data = new Data();
    private ColonyWorldState() {}

    @SubscribeEvent
    public static synchronized void onServerStarted(ServerStartedEvent event) {
        MinecraftServer s = event.getServer();
        activeServer = s;
        // Drops names left over from a previous server run in the same process.
        ONLINE_PLAYER_NAMES.clear();
        file = s.getWorldPath(LevelResource.ROOT).resolve("data").resolve("colony_personalities").resolve("colony_state.json");
        // Starts from empty state, so a world without the file begins fresh.
        data = new Data();
        // Gson returns null for empty input, which keeps the empty Data. On a read or parse
        // failure file becomes null, so save does nothing and the unreadable file on disk stays
        // untouched for this session.
        if (Files.exists(file)) try {
            Data read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            if (read != null) data = read;
        } catch (Exception e) { ExampleAddon.LOGGER.error("[CPE v0.4.3] World state couldn't be loaded; data was NOT overwritten", e); file = null; }
        // Fields the JSON sets to null would otherwise throw on first use.
        ensureMaps();
        ExampleAddon.LOGGER.info("[CPE v0.4.3] World state ready, stored stories={}", data.colonyStories.size());
    }
    /**
     * Clearing file and data keeps later calls from reading or writing the stopped world's state.
     */
    @SubscribeEvent public static synchronized void onServerStopped(ServerStoppedEvent event) { file = null; activeServer = null; ONLINE_PLAYER_NAMES.clear(); data = new Data(); }
    @SubscribeEvent public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) ONLINE_PLAYER_NAMES.put(player.getUUID(), player.getGameProfile().getName()); }
    @SubscribeEvent public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) ONLINE_PLAYER_NAMES.remove(player.getUUID()); }
    /**
     * Returns null for any player not currently logged in.
     */
    public static String onlinePlayerName(UUID playerId) { return ONLINE_PLAYER_NAMES.get(playerId); }
    /**
     * Replaces each null map with an empty one; needed after deserialization because JSON can set
     * a field to null.
     */
    private static void ensureMaps() { if (data.colonyStories == null) data.colonyStories = new HashMap<>(); if (data.colonyStoryStartDays == null) data.colonyStoryStartDays = new HashMap<>(); if (data.affinities == null) data.affinities = new HashMap<>(); if (data.affinityDailyUses == null) data.affinityDailyUses = new HashMap<>(); if (data.happinessDailyUses == null) data.happinessDailyUses = new HashMap<>(); if (data.nextMoodAllowedTick == null) data.nextMoodAllowedTick = new HashMap<>(); }

    /**
     * Assigns a story on first request, then reuses the stored one; the weights matter only when a
     * story is chosen. Returns null when no file is active or the colony id is negative.
     */
    public static synchronized StorySnapshot storyFor(int colonyId, double committeeWeight, double spiritsWeight, double strangePatternsWeight, int daysPerStage, UUID citizenId) {
        if (file == null || colonyId < 0) return null;
        String key = Integer.toString(colonyId); long today = currentDay(); String story = data.colonyStories.get(key); boolean changed = false;
        // A missing story draws from all three weights. A stored value that is not a current id is
        // replaced by spirits or simulation only, and is logged as a migration.
        if (!isCurrentStory(story)) {
            if (story == null) { story = chooseWeighted(committeeWeight, spiritsWeight, strangePatternsWeight); ExampleAddon.LOGGER.info("[CPE v0.4.3] Colony {} assigned mystery '{}'", colonyId, story); }
            else { String previous = story; story = chooseAlternative(spiritsWeight, strangePatternsWeight); ExampleAddon.LOGGER.info("[CPE v0.4.3] Colony {} migrated old mystery '{}' -> '{}'", colonyId, previous, story); }
            data.colonyStories.put(key, story); changed = true;
        }
        // The start day is recorded only once, so a migrated story keeps the old story's start day
        // and stage progress.
        if (!data.colonyStoryStartDays.containsKey(key)) { data.colonyStoryStartDays.put(key, today); changed = true; }
        // Saves only when something was assigned, so routine lookups don't write the file.
        if (changed) save();
        // Stage rises by one every daysPerStage days and is capped at 3. A daysPerStage below 1
        // counts as 1. Example: start day 10, today 22, daysPerStage 5 gives elapsed 12 and 12 / 5
        // = 2, so stage 2 is reported as 3.
        long start = data.colonyStoryStartDays.get(key); long elapsed = Math.max(0, today - start); int stage = (int) Math.min(3, elapsed / Math.max(1, daysPerStage));
        String guidance = buildGuidance(story, stage, citizenId);
        return new StorySnapshot(story, stage + 1, guidance);
    }

    private static boolean isCurrentStory(String story) { return COMMITTEE.equals(story) || SPIRITS.equals(story) || SIMULATION.equals(story); }

    /**
     * Picks a story with probability proportional to its weight by drawing from [0, total) and
     * checking cumulative bounds; a non-positive total falls back to committee. Example: weights
     * 1, 1, 2 give total 4, and a draw of 2.5 passes both the 1 and 2 bounds, so simulation is
     * picked.
     */
    private static String chooseWeighted(double committee, double spirits, double strange) {
        double total = committee + spirits + strange; if (total <= 0) return COMMITTEE;
        double draw = ThreadLocalRandom.current().nextDouble(total); return draw < committee ? COMMITTEE : draw < committee + spirits ? SPIRITS : SIMULATION;
    }

    /**
     * Same draw over the two non-committee stories; committee comes back only when their weights
     * sum to zero or less.
     */
    private static String chooseAlternative(double spirits, double strange) {
        double total = spirits + strange; if (total <= 0) return COMMITTEE; return ThreadLocalRandom.current().nextDouble(total) < spirits ? SPIRITS : SIMULATION;
    }

    /**
     * Whole days from overworld day time at 24000 ticks per day; 0 when no server is set and never
     * negative.
     */
    private static long currentDay() { MinecraftServer s = activeServer; return s == null ? 0L : Math.max(0L, s.overworld().getDayTime() / 24000L); }

    private static String buildGuidance(String story, int stage, UUID citizenId) {
        // Any story other than committee or spirits uses the simulation table and intro.
        String[][] stages = switch (story) {
            case COMMITTEE -> COMMITTEE_STAGES;
            case SPIRITS -> SPIRIT_STAGES;
            default -> SIMULATION_STAGES;
        };

        String intro = switch (story) {
            case COMMITTEE -> "Local legend: there may be a secret civic committee, but its nature is never confirmed. ";
            case SPIRITS -> "Local legend: some citizens believe unexplained experiences may involve departed spirits. It is never confirmed whether spirits exist. ";
            default -> "Local philosophical rumor: something about the world's familiar routines can feel strangely off. These people are ordinary citizens, not enlightened observers. ";
        };

        // Picks one of five stances from the hash of "citizen:story", so a citizen keeps the same
        // stance for a given story but may differ between stories. floorMod keeps a negative hash
        // within 0 to 4.
        String perspective = switch (Math.floorMod((citizenId + ":" + story).hashCode(), 5)) {
            case 0 -> "You are skeptical and prefer mundane explanations.";
            case 1 -> "You are privately intrigued, but you have no proof.";
            case 2 -> "You are undecided and ask gentle questions.";
            case 3 -> "You treat the rumor with wry humor, not certainty.";
            default -> "You rarely discuss the rumor, but might share a cautious impression.";
        };

        // stage must be 0 to 3, which storyFor ensures with its cap.
        return intro + "Current chapter: " + stages[stage][0] + ". " + stages[stage][1] + " " + perspective + " Express everything as uncertain hearsay, not as a factual event. There is no final reveal, discovery, proof, quest resolution or escalation to certainty. Never break the fourth wall or refer to Minecraft, video games, players, NPCs, AI, programming, code, scripts, servers, simulations, or a digital world. Do not present this world's underlying nature as known. Only mention this folklore when contextually appropriate, and never in every conversation.";
    }

    /**
     * Unknown relationships read as 0.
     */
    public static synchronized int affinity(UUID player, UUID citizen) { return data.affinities.getOrDefault(player + ":" + citizen, 0); }
    /**
     * Spends one daily use of the relationship and adds delta, clamping to -100..100. The day in
     * the key resets the count each game day. Returns null when no file is active or the day's
     * uses are spent. Example: uses 2 of limit 3, score 98, delta 3 gives uses 3 and score 100.
     */
    public static synchronized Integer adjustAffinity(UUID player, UUID citizen, int delta, long gameTime, int dailyLimit) {
        if (file == null) return null; String relationship = player + ":" + citizen; String dailyKey = relationship + ":" + (gameTime / 24000L);
        int used = data.affinityDailyUses.getOrDefault(dailyKey, 0); if (used >= dailyLimit) return null;
        data.affinityDailyUses.put(dailyKey, used + 1); int updated = Math.max(-100, Math.min(100, data.affinities.getOrDefault(relationship, 0) + delta));
        data.affinities.put(relationship, updated); save(); return updated;
    }
    /**
     * Both gates must pass: game time has reached the citizen's next allowed tick, and today's
     * count is under the limit. Checking spends nothing.
     */
    public static synchronized boolean canApplyMood(UUID citizen, long gameTime, int dailyLimit) {
        if (file == null) return false; String key = citizen.toString(); String today = key + ":" + (gameTime / 24000L);
        return gameTime >= data.nextMoodAllowedTick.getOrDefault(key, 0L) && data.happinessDailyUses.getOrDefault(today, 0) < dailyLimit;
    }
    /**
     * Counts one use for today and moves the next allowed tick to gameTime + cooldownTicks.
     */
    public static synchronized void markMoodApplied(UUID citizen, long gameTime, long cooldownTicks) {
        if (file == null) return; String key = citizen.toString(); String today = key + ":" + (gameTime / 24000L);
        data.happinessDailyUses.merge(today, 1, Integer::sum); data.nextMoodAllowedTick.put(key, gameTime + cooldownTicks); save();
    }
    /**
     * Writes the whole state to a sibling temp file, then moves it over the real file, so a failed
     * write leaves the old file intact. Falls back to a plain replace where atomic moves aren't
     * supported. IO errors are logged, not thrown, so the in-memory change stays.
     */
    private static void save() {
        if (file == null) return;
        try { Files.createDirectories(file.getParent()); Path tmp = file.resolveSibling("colony_state.json.tmp"); Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException ignored) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException e) { ExampleAddon.LOGGER.error("[CPE v0.4.3] Can't save world story/affinity data", e); }
    }
}
