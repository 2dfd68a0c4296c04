/*
 * Loads the add-on's colony settings from a JSON file under config/colony_personalities, converts
 * older layouts into the current sectioned layout, and makes the result the Data object that
 * current() returns. load() picks the file to read and parses it with readFriendly or readLegacy,
 * depending on which top-level sections it has. It then runs normalize to clamp values into their
 * allowed ranges, and only then swaps the result into the volatile active field. Writes always go
 * through toFriendlyJson and writeConfig, so a file this class writes uses the sectioned layout
 * with percentages, while Data keeps chances as 0-1 fractions. A parse failure writes nothing, and
 * any caught failure makes a fresh defaults() the active settings.
 */
package com.example.tc_addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Versioned read/atomic-write config with safe defaults and validation. */
public final class ColonyConfig {
    /**
     * Pretty printing keeps the written file readable. The same instance serializes profiles,
     * theme lists and pools, and binds legacy files onto Data.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The current file. Every write lands here by way of a temporary sibling.
     */
    private static final Path PATH =
        Path.of("config", "colony_personalities", "config.json");
    /**
     * The older file name. It is read only when config.json is absent, and it is never modified or
     * deleted.
     */
    private static final Path LEGACY_PATH =
        Path.of("config", "colony_personalities", "settings.json");

    /**
     * Starts as defaults, so current() returns usable settings before load() runs. Being volatile,
     * a thread calling current() sees the Data object that load() most recently assigned.
     */
    private static volatile Data active = defaults();

    private ColonyConfig() {}

    /**
     * Returns the shared object itself, whose public fields are mutable.
     */
    public static Data current() { return active; }

    /** Reloads the config, migrating older formats; invalid JSON never overwrites the file. */
    public static synchronized void load() {
        try {
            // load() is synchronized on the class, so two reloads cannot interleave their reads,
            // backups and writes. Creating the directory first lets writeConfig place its temp
            // file even on a first run.
            Files.createDirectories(PATH.getParent());

            // settings.json is imported only when config.json does not exist yet. When both files
            // are present, config.json is read and the legacy file is ignored.
            final boolean importingOldName = Files.notExists(PATH) && Files.isRegularFile(LEGACY_PATH);
            final Path readPath = importingOldName ? LEGACY_PATH : PATH;

            // When neither file exists, defaults are written and used without parsing or
            // normalizing, since every default already lies within normalize's ranges.
            if (Files.notExists(readPath)) {
                Data created = defaults();
                writeConfig(created);
                active = created;
                ExampleAddon.LOGGER.info("[CPE] Created config/colony_personalities/config.json");
                return;
            }

            // Malformed text makes JsonParser throw, and a valid but non-object root such as an
            // array is rejected below. Both land in the catch, so nothing is written.
            JsonElement element = JsonParser.parseString(Files.readString(readPath, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException(readPath.getFileName() + " must contain a JSON object");
            }

            JsonObject root = element.getAsJsonObject();
            // Any one of these four sections marks the sectioned layout. A file with none of them
            // is treated as the flat legacy layout and bound straight onto Data's fields.
            boolean friendly = root.has("general") || root.has("conversations")
                || root.has("mysteries") || root.has("relationships");
            Data loaded = friendly ? readFriendly(root) : readLegacy(root);
            // Normalization runs before any write, so both an imported file and an upgraded file
            // hold clamped values.
            normalize(loaded);

            // When importing, config.json is written from the legacy contents and settings.json
            // stays untouched. No backup is made because no config.json existed.
            if (importingOldName) {
                writeConfig(loaded);
                ExampleAddon.LOGGER.info("[CPE] Imported settings.json into config.json (original preserved).");
            } else if (!friendly || !root.has("playerExtras")) {
                Path backup = PATH.resolveSibling("config.before-upgrade.json");
                // The backup is made only once. A later upgrade keeps that first backup instead of
                // overwriting it with an already-upgraded file.
                if (Files.notExists(backup)) Files.copy(PATH, backup);
                writeConfig(loaded);
                ExampleAddon.LOGGER.info("[CPE] Updated config.json format (backup: config.before-upgrade.json).");
            }

            // Assigned last, so readers of current() never see a partly built or unnormalized
            // Data.
            active = loaded;
            ExampleAddon.LOGGER.info("[CPE v0.4.3] Config loaded: ambient={} direct={} mysteries weights committee={} spirits={} strangePatterns={}", loaded.ambientChance, loaded.directPracticalChance, loaded.committeeWeight, loaded.spiritsWeight, loaded.strangePatternsWeight);
        } catch (IOException | RuntimeException ex) {
            // This also catches I/O failures from the backup or the write, not only parse errors.
            // In every case the active settings become fresh defaults, not the previously loaded
            // ones.
            ExampleAddon.LOGGER.error("[CPE] Could not read config.json. Running with safe defaults; files unchanged if invalid.", ex);
            active = defaults();
        }
    }

    /**
     * Writes the whole file in the sectioned layout: first to a temp sibling, then moved over
     * config.json. With an atomic move, an interrupted write leaves the old config.json intact.
     */
    private static void writeConfig(Data data) throws IOException {
        Path temp = PATH.resolveSibling("config.json.tmp");
        // CREATE with TRUNCATE_EXISTING overwrites any temp file left behind by an earlier
        // interrupted write.
        Files.writeString(temp, GSON.toJson(toFriendlyJson(data)), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        try {
            // REPLACE_EXISTING is needed because config.json usually exists. Where the file system
            // cannot move atomically, the plain move below still replaces the file, just without
            // the atomic guarantee.
            Files.move(temp, PATH, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temp, PATH, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Binds flat legacy keys onto Data fields by name with Gson, then derives the three mystery
     * weights from the old selector keys. Those derived weights replace any weight fields the file
     * itself held.
     */
    private static Data readLegacy(JsonObject root) {
        Data loaded = GSON.fromJson(root, Data.class);
        if (loaded == null) loaded = defaults();

        // Map the legacy mutually-exclusive selector to mystery weights.
        double committee = clamp(readNumber(root, "committeeChance", 0.5));
        double spiritShare = clamp(readNumber(root, "spiritsShareOfAlternatives", 0.5));
        // Example: committeeChance 0.2 and spiritsShareOfAlternatives 0.75 give weights 20, 60 and
        // 20, while missing keys (0.5 each) give 50, 25 and 25. Because both inputs are clamped to
        // 0-1, the three weights always sum to 100.
        loaded.committeeWeight = 100.0 * committee;
        loaded.spiritsWeight = 100.0 * (1.0 - committee) * spiritShare;
        loaded.strangePatternsWeight = 100.0 * (1.0 - committee) * (1.0 - spiritShare);
        // Adds default pools that a legacy file lacks, without overwriting pools it defines.
        fillMissingTopics(loaded);
        return loaded;
    }

    /**
     * Starts from defaults and overwrites only keys that are present and convertible, so a partial
     * file is valid. For example, a file with only general.enabled false keeps every other
     * default.
     */
    private static Data readFriendly(JsonObject root) {
        Data loaded = defaults();

        // object() returns an empty object for a missing or non-object section, so each read below
        // simply falls back.
        JsonObject g = object(root, "general");
        loaded.enabled = readBool(g, "enabled", loaded.enabled);
        loaded.personalitiesEnabled = readBool(g, "personalitiesEnabled", loaded.personalitiesEnabled);
        loaded.debugLogging = readBool(g, "debugLogging", loaded.debugLogging);

        JsonObject c = object(root, "conversations");
        loaded.ambientEnabled = readBool(c, "ambientEnabled", loaded.ambientEnabled);
        // The file holds percentages and Data holds fractions, e.g. 40 → 0.4. The literal
        // fallbacks 65, 95, 35 and 45 match Data's defaults, and a value such as 150 → 1.5 is
        // clamped later by normalize.
        loaded.ambientChance = readNumber(c, "ambientFlavorPercent", 65.0) / 100.0;
        loaded.directPracticalChance = readNumber(c, "directPracticalPercent", 95.0) / 100.0;

        JsonObject m = object(root, "mysteries");
        loaded.storylinesEnabled = readBool(m, "enabled", loaded.storylinesEnabled);
        // The cast truncates, e.g. 2.9 → 2, and normalize then bounds the result to 1-100.
        loaded.storyDaysPerStage = (int) readNumber(m, "daysPerStage", loaded.storyDaysPerStage);
        loaded.storylineMentionChance = readNumber(m, "mentionPercent", 35.0) / 100.0;
        JsonObject w = object(m, "weights");
        // Weights are relative shares, not percentages, so they are not divided by 100.
        loaded.committeeWeight = readNumber(w, "secretCommittee", loaded.committeeWeight);
        loaded.spiritsWeight = readNumber(w, "spirits", loaded.spiritsWeight);
        loaded.strangePatternsWeight = readNumber(w, "strangePatterns", loaded.strangePatternsWeight);

        JsonObject r = object(root, "relationships");
        loaded.affinityEnabled = readBool(r, "affinityEnabled", loaded.affinityEnabled);
        loaded.happinessEffectsEnabled = readBool(r, "happinessEffectsEnabled", loaded.happinessEffectsEnabled);
        loaded.happinessEffectChance = readNumber(r, "happinessEffectPercent", 45.0) / 100.0;
        // Any string is accepted here; normalize replaces anything other than easy, normal or
        // hard.
        loaded.persuasionDifficulty = readString(r, "persuasionDifficulty", "normal");
        loaded.affinityDailyLimit = (int) readNumber(r, "affinityDailyLimit", loaded.affinityDailyLimit);
        loaded.happinessDailyLimit = (int) readNumber(r, "happinessDailyLimit", loaded.happinessDailyLimit);
        loaded.happinessCooldownTicks = (long) readNumber(r, "happinessCooldownTicks", loaded.happinessCooldownTicks);
        // Stored under its own gossip section in the file, although Data keeps the field flat.
        loaded.gossipPositioningRequested = readBool(object(root, "gossip"), "positioningRequested", loaded.gossipPositioningRequested);

        JsonObject p = object(root, "playerExtras");
        // Unlike the sections above, these fallbacks are literals rather than loaded's values,
        // though they equal Data's defaults.
        loaded.playerExtrasEnabled = readBool(p, "enabled", false);
        loaded.playerDirectEnabled = readBool(p, "allowDirectAsides", true);
        loaded.playerAmbientEnabled = readBool(p, "allowAmbientGossip", false);
        // A profiles array, even an empty one, replaces the sample profile from defaults. When the
        // key is missing or not an array, the sample is kept.
        JsonArray profilesArray = array(p, "profiles");
        if (profilesArray != null) {
            loaded.playerProfiles = new ArrayList<>();
            for (JsonElement e : profilesArray) {
                // Non-object entries are skipped rather than failing the whole load.
                if (!e.isJsonObject()) continue;
                JsonObject po = e.getAsJsonObject();
                PlayerProfile profile = new PlayerProfile();
                profile.enabled = readBool(po, "enabled", false);
                profile.username = readString(po, "username", "");
                profile.uuid = readString(po, "uuid", "");
                profile.directAsidePercent = readNumber(po, "directAsidePercent", profile.directAsidePercent);
                profile.ambientMentionPercent = readNumber(po, "ambientMentionPercent", profile.ambientMentionPercent);
                JsonArray ids = array(po, "ambientColonyIds");
                if (ids != null) {
                    profile.ambientColonyIds = new ArrayList<>();
                    for (JsonElement idElement : ids) {
                        // Numbers and numeric strings are both parsed from their text, so 7 and
                        // "7" give 7. Values like 7.5, "abc" or true throw and are skipped.
                        // Negative IDs pass here and are dropped by normalize.
                        try { if (idElement.isJsonPrimitive()) profile.ambientColonyIds.add(Integer.parseInt(idElement.getAsString())); }
                        catch (RuntimeException ignored) {}
                    }
                }
                JsonArray profilePrompts = array(po, "prompts");
                if (profilePrompts != null) {
                    profile.prompts = new ArrayList<>();
                    for (JsonElement promptElement : profilePrompts) {
                        // Any primitive is kept as text, so a number becomes its string form;
                        // normalize removes blank prompts later.
                        try { if (promptElement.isJsonPrimitive()) profile.prompts.add(promptElement.getAsString()); }
                        catch (RuntimeException ignored) {}
                    }
                }
                loaded.playerProfiles.add(profile);
            }
        }

        JsonObject topics = object(root, "ambientTopics");
        // When present, the theme list replaces the default list entirely rather than merging.
        // Nothing here checks that each theme has a matching pool.
        JsonArray themes = array(topics, "enabledThemes");
        if (themes != null) {
            loaded.ambientThemes = new ArrayList<>();
            for (JsonElement t : themes) if (t.isJsonPrimitive()) loaded.ambientThemes.add(t.getAsString());
        }
        // Pools merge by key: a pool named in the file replaces the default pool of that name, and
        // default pools the file omits stay. If ambientTopics is missing, pools is an empty object
        // and this loop does nothing.
        JsonObject pools = object(topics, "pools");
        for (var entry : pools.entrySet()) {
            // A non-array pool value is skipped, leaving any default pool of that name in place.
            if (!entry.getValue().isJsonArray()) continue;
            List<String> prompts = new ArrayList<>();
            for (JsonElement item : entry.getValue().getAsJsonArray()) {
                if (item.isJsonPrimitive()) prompts.add(item.getAsString());
            }
            loaded.ambientPools.put(entry.getKey(), prompts);
        }

        return loaded;
    }

    /**
     * Enforces value ranges for both layouts, mutating c in place.
     */
    private static void normalize(Data c) {
        if (c.ambientThemes == null) c.ambientThemes = new ArrayList<>();
        if (c.ambientPools == null) c.ambientPools = new LinkedHashMap<>();
        if (c.playerProfiles == null) c.playerProfiles = new ArrayList<>();
        // A JSON null inside a legacy profiles array binds as a null element. Dropping it lets the
        // loop below dereference every profile.
        c.playerProfiles.removeIf(Objects::isNull);
        for (PlayerProfile profile : c.playerProfiles) {
            // Null names and UUIDs become empty strings; other values are trimmed.
            profile.username = profile.username == null ? "" : profile.username.trim();
            profile.uuid = profile.uuid == null ? "" : profile.uuid.trim();
            if (profile.prompts == null) profile.prompts = new ArrayList<>();
            if (profile.ambientColonyIds == null) profile.ambientColonyIds = new ArrayList<>();
            profile.prompts.removeIf(prompt -> prompt == null || prompt.isBlank());
            // Null and negative colony IDs are dropped, while zero is kept.
            profile.ambientColonyIds.removeIf(id -> id == null || id < 0);
            // Profile percentages stay on the 0-100 scale and become whole numbers, e.g. 37.6 →
            // 38, 250 → 100 and NaN → 0.
            profile.directAsidePercent = Math.round(clampPercent(profile.directAsidePercent));
            profile.ambientMentionPercent = Math.round(clampPercent(profile.ambientMentionPercent));
        }
        // Chances are fractions, so 1.5 → 1.0, -0.2 → 0.0, and NaN or infinity → 0.
        c.ambientChance = clamp(c.ambientChance);
        c.directPracticalChance = clamp(c.directPracticalChance);
        c.storylineMentionChance = clamp(c.storylineMentionChance);
        c.happinessEffectChance = clamp(c.happinessEffectChance);
        // Each weight is capped at 100000 and negatives become 0. For example, weights of -5, 0
        // and 0 sum to 0 and trigger the reset below.
        c.committeeWeight = safeWeight(c.committeeWeight);
        c.spiritsWeight = safeWeight(c.spiritsWeight);
        c.strangePatternsWeight = safeWeight(c.strangePatternsWeight);
        // Guarantees that at least one weight is positive; an all-zero set falls back to 50, 25
        // and 25.
        if (c.committeeWeight + c.spiritsWeight + c.strangePatternsWeight <= 0.0) {
            c.committeeWeight = 50.0; c.spiritsWeight = 25.0; c.strangePatternsWeight = 25.0;
            ExampleAddon.LOGGER.warn("[CPE v0.4.3] All mystery weights were zero; restored defaults.");
        }
        // Integer ranges are 1-100 story days, 1-12 daily affinity and 1-4 daily happiness. For
        // the affinity limit, 0 → 1 and 20 → 12.
        c.storyDaysPerStage = Math.max(1, Math.min(100, c.storyDaysPerStage));
        c.affinityDailyLimit = Math.max(1, Math.min(12, c.affinityDailyLimit));
        c.happinessDailyLimit = Math.max(1, Math.min(4, c.happinessDailyLimit));
        // Only a lower bound applies: 0 becomes 1200, while the default 2400 is unchanged.
        c.happinessCooldownTicks = Math.max(1200L, c.happinessCooldownTicks);
        // The check is case-sensitive, so "Hard" also becomes "normal".
        if (!List.of("easy", "normal", "hard").contains(c.persuasionDifficulty)) {
            c.persuasionDifficulty = "normal";
        }
    }

    /**
     * Called only for legacy files, it fills theme and pool gaps from a fresh defaults().
     */
    private static void fillMissingTopics(Data data) {
        Data defaults = defaults();
        if (data.ambientThemes == null) data.ambientThemes = new ArrayList<>();
        // An old placeholder theme list could be mistaken for user choices.
        // Replace only that exact sample; user-specific themes are otherwise preserved.
        if (data.ambientThemes.equals(List.of("daily_life", "workplace_banter", "town_gossip"))) {
            // List equality is exact and ordered. The same three names in another order, or with
            // any extra theme, are kept as the user's choice.
            data.ambientThemes = new ArrayList<>(defaults.ambientThemes);
        }
        if (data.ambientPools == null) data.ambientPools = new LinkedHashMap<>();
        // Add any missing default pools; pools already present are kept as they are.
        for (var entry : defaults.ambientPools.entrySet()) {
            // putIfAbsent keeps a user's pool even when its prompts differ from the default or the
            // list is empty.
            data.ambientPools.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Mirrors readFriendly key for key, so reading a written file back yields the same settings up
     * to floating-point rounding. Fractions are written as percentages, e.g. 0.35 → 35.
     */
    private static JsonObject toFriendlyJson(Data c) {
        JsonObject root = new JsonObject();
        // Written on every save. readFriendly never reads underscore-prefixed keys, so editing
        // this text has no effect.
        root.addProperty("_guide", "Percent values are 0-100. Mystery weights only affect NEW colonies. playerExtras is OFF by default; enable a profile and assign ambientColonyIds to allow player-specific local gossip. Gossip positioning is not implemented yet.");

        JsonObject general = new JsonObject();
        general.addProperty("enabled", c.enabled);
        general.addProperty("personalitiesEnabled", c.personalitiesEnabled);
        general.addProperty("debugLogging", c.debugLogging);
        root.add("general", general);

        JsonObject conversations = new JsonObject();
        conversations.addProperty("ambientEnabled", c.ambientEnabled);
        conversations.addProperty("ambientFlavorPercent", c.ambientChance * 100.0);
        conversations.addProperty("directPracticalPercent", c.directPracticalChance * 100.0);
        root.add("conversations", conversations);

        JsonObject mysteries = new JsonObject();
        mysteries.addProperty("enabled", c.storylinesEnabled);
        JsonObject weights = new JsonObject();
        weights.addProperty("secretCommittee", c.committeeWeight);
        weights.addProperty("spirits", c.spiritsWeight);
        weights.addProperty("strangePatterns", c.strangePatternsWeight);
        mysteries.add("weights", weights);
        mysteries.addProperty("daysPerStage", c.storyDaysPerStage);
        mysteries.addProperty("mentionPercent", c.storylineMentionChance * 100.0);
        root.add("mysteries", mysteries);

        JsonObject relationships = new JsonObject();
        relationships.addProperty("affinityEnabled", c.affinityEnabled);
        relationships.addProperty("happinessEffectsEnabled", c.happinessEffectsEnabled);
        relationships.addProperty("happinessEffectPercent", c.happinessEffectChance * 100.0);
        relationships.addProperty("persuasionDifficulty", c.persuasionDifficulty);
        relationships.addProperty("affinityDailyLimit", c.affinityDailyLimit);
        relationships.addProperty("happinessDailyLimit", c.happinessDailyLimit);
        relationships.addProperty("happinessCooldownTicks", c.happinessCooldownTicks);
        root.add("relationships", relationships);

        JsonObject gossip = new JsonObject();
        gossip.addProperty("positioningRequested", c.gossipPositioningRequested);
        root.add("gossip", gossip);

        JsonObject playerExtras = new JsonObject();
        playerExtras.addProperty("_guide", "Optional. Direct jokes occur only inside the existing casual small-talk window (5% by default), then use directAsidePercent. Ambient gossip needs an explicit ambientColonyIds list; it does NOT detect who's nearby. Never put private usernames in public defaults.");
        playerExtras.addProperty("enabled", c.playerExtrasEnabled);
        playerExtras.addProperty("allowDirectAsides", c.playerDirectEnabled);
        playerExtras.addProperty("allowAmbientGossip", c.playerAmbientEnabled);
        // Gson reflects over PlayerProfile's field names, which are the same keys readFriendly
        // reads back.
        playerExtras.add("profiles", GSON.toJsonTree(c.playerProfiles));
        root.add("playerExtras", playerExtras);

        JsonObject topics = new JsonObject();
        topics.add("enabledThemes", GSON.toJsonTree(c.ambientThemes));
        // The map becomes an object of pool name to prompt array, the shape that readFriendly's
        // pools loop expects.
        topics.add("pools", GSON.toJsonTree(c.ambientPools));
        root.add("ambientTopics", topics);
        return root;
    }

    /**
     * Never returns null. A missing parent, a missing key or a non-object value each give a new
     * empty object, so lookups can be nested, as in object(object(root, "mysteries"), "weights").
     */
    private static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonObject()
            ? parent.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Unlike object(), this returns null for a missing or non-array value. That lets callers tell
     * an absent list (keep defaults) from an empty one (clear it).
     */
    private static JsonArray array(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonArray()
            ? parent.getAsJsonArray(key) : null;
    }

    /**
     * A present value that Gson cannot convert, such as an object, throws, and the fallback is
     * returned. parent must be non-null; callers pass object() results.
     */
    private static boolean readBool(JsonObject parent, String key, boolean fallback) {
        try { return parent.has(key) ? parent.get(key).getAsBoolean() : fallback; }
        catch (RuntimeException ex) { return fallback; }
    }

    /**
     * Numeric strings convert, e.g. "40" → 40.0, while "abc" yields the fallback.
     */
    private static double readNumber(JsonObject parent, String key, double fallback) {
        try { return parent.has(key) ? parent.get(key).getAsDouble() : fallback; }
        catch (RuntimeException ex) { return fallback; }
    }

    /**
     * A number or boolean comes back as its text; an object or array gives the fallback.
     */
    private static String readString(JsonObject parent, String key, String fallback) {
        try { return parent.has(key) ? parent.get(key).getAsString() : fallback; }
        catch (RuntimeException ex) { return fallback; }
    }

    /**
     * Used for profile percentages on the 0-100 scale, where non-finite input becomes 0.
     */
    private static double clampPercent(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(100.0, value)) : 0.0;
    }

    /**
     * Used for chance fractions on the 0-1 scale, where non-finite input becomes 0.
     */
    private static double clamp(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    /**
     * Bounds relative weights to 0-100000, which keeps the sum of the three finite.
     */
    private static double safeWeight(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(100000.0, value)) : 0.0;
    }

    /**
     * In-memory settings. Chances here are 0-1 fractions, while PlayerProfile percentages stay
     * 0-100. Field names double as the flat keys of the legacy layout.
     */
    public static final class Data {
        public boolean enabled = true;
        public boolean personalitiesEnabled = true;
        public boolean ambientEnabled = true;
        /**
         * Written to the file as conversations.ambientFlavorPercent, e.g. 0.65 → 65.
         */
        public double ambientChance = 0.65;
        public double directPracticalChance = 0.95;
        /** Console diagnostics. Normally false. */
        public boolean debugLogging = false;
        public List<String> ambientThemes = new ArrayList<>();
        public Map<String, List<String>> ambientPools = new LinkedHashMap<>();
        public boolean storylinesEnabled = true;
        /**
         * Relative weights; they need not sum to 100.
         */
        public double committeeWeight = 50.0;
        public double spiritsWeight = 25.0;
        public double strangePatternsWeight = 25.0;
        public int storyDaysPerStage = 3;
        public double storylineMentionChance = 0.35;
        public boolean affinityEnabled = true;
        public boolean happinessEffectsEnabled = true;
        public double happinessEffectChance = 0.45;
        public String persuasionDifficulty = "normal";
        public int affinityDailyLimit = 6;
        public int happinessDailyLimit = 2;
        /**
         * Evaluates to 2400, above normalize's floor of 1200.
         */
        public long happinessCooldownTicks = 20L * 60L * 2L;
        public boolean playerExtrasEnabled = false;
        public boolean playerDirectEnabled = true;
        public boolean playerAmbientEnabled = false;
        /**
         * A bare Data has no profiles; defaults() adds the sample one.
         */
        public List<PlayerProfile> playerProfiles = new ArrayList<>();
        /**
         * Kept under gossip.positioningRequested in the file.
         */
        public boolean gossipPositioningRequested = true;
    }

    /**
     * One player's settings, stored under playerExtras.profiles with these field names as keys.
     */
    public static final class PlayerProfile {
        /** Disabled by default until an administrator enables it. */
        public boolean enabled = false;
        public String username = "";
        public String uuid = "";
        /**
         * Kept on a 0-100 scale; normalize rounds it to a whole number.
         */
        public double directAsidePercent = 100.0;
        public double ambientMentionPercent = 15.0;
        /**
         * An explicit colony list, from which normalize drops negative IDs.
         */
        public List<Integer> ambientColonyIds = new ArrayList<>();
        public List<String> prompts = new ArrayList<>();
    }

    private static Data defaults() {
        // Each call builds a new Data, so readLegacy, fillMissingTopics and load can modify or
        // compare their copies independently. Pools keep insertion order, which becomes the order
        // of default themes and of pools in a written file.
        Data data = new Data();

        // Default ambient topic pools; every pool is also enabled as a theme below.
        data.ambientPools.put("daily_life", List.of(
            "Chat about a small chore that went surprisingly well; be concise.",
            "Tell a modest story about losing track of time during ordinary errands.",
            "Discuss a comfortable corner of town without claiming specific buildings exist.",
            "Complain lightly about muddy paths or untidy boots, without inventing damage.",
            "Share an unremarkable piece of local good news.",
            "Talk about what makes an ordinary day satisfying."));
        data.ambientPools.put("workplace_banter", List.of(
            "Tease a colleague gently about how different jobs approach the same problem.",
            "Compare a carpenter's patience and a courier's haste with friendly humor.",
            "Discuss taking pride in a finished shift, not imaginary completed projects.",
            "Debate whose work makes everyone else's day easier, without rankings.",
            "Describe an amusing, plausible misunderstanding at work.",
            "Mention a harmless workplace habit that coworkers find funny."));
        data.ambientPools.put("town_gossip", List.of(
            "Share an obviously playful rumor about a market misunderstanding, not verified news.",
            "Wonder why one neighbor always has an oddly specific saying.",
            "Debate a harmless, invented nickname for the village square.",
            "Discuss a silly argument over who makes the best stew.",
            "Share a funny overheard opinion about local manners.",
            "Speculate lightly about a harmless, fictional rivalry between craftspeople."));
        data.ambientPools.put("neighborly_favors", List.of(
            "Talk about returning a borrowed tool and forgetting whose it was.",
            "Thank someone for a small favor without inventing important player actions.",
            "Discuss why sharing food makes a hard day easier.",
            "Joke about the informal favors neighbors owe one another.",
            "Compare different ways people show friendship."));
        data.ambientPools.put("food_and_traditions", List.of(
            "Mention a favorite meal without a long rant about shortages.",
            "Disagree playfully over how to season stew.",
            "Recall a humble recipe learned long ago; keep it believable.",
            "Discuss whether breakfast tastes better after a morning's work.",
            "Talk about an unofficial village food tradition."));
        data.ambientPools.put("market_and_trade", List.of(
            "Debate which everyday item is most useful to keep on hand.",
            "Tell a funny story about trying to bargain badly.",
            "Discuss the difference between a bargain and a poor-quality purchase.",
            "Mention a small market-day custom without asserting specific trades happened.",
            "Joke about how some people can haggle over anything."));
        data.ambientPools.put("weather_and_seasons", List.of(
            "Discuss how the day feels outdoors without inventing dangerous weather.",
            "Compare what different professions enjoy about a cool morning.",
            "Complain about muddy boots after rain as a hypothetical.",
            "Recall an old saying about changing seasons.",
            "Debate whether a cloudy afternoon is better for work or resting."));
        data.ambientPools.put("craftsmanship", List.of(
            "Discuss why careful work matters more than boasting.",
            "Compare the satisfying sounds of different crafts.",
            "Tease a friend who fusses over tiny details.",
            "Talk about learning from mistakes without inventing a real accident.",
            "Describe the quiet pride of making something sturdy."));
        data.ambientPools.put("personal_habits", List.of(
            "Chat about a peculiar but harmless daily habit.",
            "Compare early risers and night owls with gentle humor.",
            "Mention a favorite place to take a break without pretending to know its location.",
            "Tell a short story about misplacing an everyday object.",
            "Discuss what people do to unwind after work."));
        data.ambientPools.put("local_opinions", List.of(
            "Debate whether a village should value quiet evenings or busy markets.",
            "Discuss whether a little competition improves craftsmanship.",
            "Disagree kindly over how long a proper lunch break should be.",
            "Compare practical and decorative architecture without criticizing actual buildings.",
            "Joke about the difficulty of agreeing on any small town decision."));
        data.ambientPools.put("friendships_and_rivalries", List.of(
            "Tease a friend about a harmless habit while staying affectionate.",
            "Describe how old coworkers come to understand one another.",
            "Discuss the kind of person you trust with a small favor.",
            "Mention a friendly rivalry without asserting real relationships not known to you.",
            "Talk about what makes a good neighbor."));
        data.ambientPools.put("guard_and_safety", List.of(
            "Trade a harmless joke about staying alert on long shifts.",
            "Discuss how watching out for neighbors is everyone's job.",
            "Compare the patience of guards and other workers, without inventing a raid.",
            "Talk about quiet evenings and peace of mind.",
            "Mention a comically overcautious safety tip."));
        data.ambientPools.put("hobbies_and_rest", List.of(
            "Discuss a simple pastime after a busy shift.",
            "Chat about a tune that gets stuck in people's heads.",
            "Debate whether a short walk or a warm meal is the best way to relax.",
            "Mention an everyday skill someone enjoys practicing.",
            "Talk about the pleasure of a day without surprises."));
        data.ambientPools.put("old_sayings", List.of(
            "Share an ordinary village proverb with different possible meanings.",
            "Debate whether advice from elders still makes sense.",
            "Invent a harmless proverb about patience and tools.",
            "Compare different interpretations of a folk saying.",
            "Joke about someone always quoting wisdom at the wrong moment."));
        // Enables all fourteen default pools as themes, in insertion order. readFriendly replaces
        // this list when a file supplies enabledThemes.
        data.ambientThemes.addAll(data.ambientPools.keySet());

        // A disabled placeholder profile as an example for administrators.
        PlayerProfile sample = new PlayerProfile();
        // enabled stays false, as PlayerProfile's default leaves it.
        sample.username = "YOUR_USERNAME_HERE";
        sample.prompts.add("Playfully suggest the named player has an amusing reputation for unconventional architecture, without claiming a real event.");
        sample.prompts.add("Make a brief, affectionate inside joke about the named player's fictional building habits.");
        // Because the sample is part of defaults, it appears in a newly created file and survives
        // in any sectioned file without a profiles array.
        data.playerProfiles.add(sample);

        return data;
    }
}
