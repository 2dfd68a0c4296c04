/*
 * Registers an addon with the Talking Colonists API and builds extra instructions for citizen
 * prompts. register loads the config and puts ColonyWorldState on the NeoForge event bus. If the
 * API is present, it also registers contribute as a prompt contributor and, when supported,
 * ConversationReactions::onUtterance as an utterance listener. contribute reads the current
 * ColonyConfig snapshot on every call and adds several instructions: a first-person speech rule,
 * optional ambient flavor, colony folklore and direct-conversation guidance. The choice depends on
 * whether the target is direct or ambient. Random picks go through chance and randomIdea on
 * ThreadLocalRandom, so two calls with the same context can give different prompts.
 */
package com.example.tc_addon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.sshcrack.mc_talking.api.ApiFeature;
import me.sshcrack.mc_talking.api.TalkingColonistsApi;
import me.sshcrack.mc_talking.api.conversation.CitizenConversationService;
import me.sshcrack.mc_talking.api.prompt.CitizenPromptService;
import me.sshcrack.mc_talking.api.prompt.PromptContribution;
import me.sshcrack.mc_talking.api.prompt.PromptContributionContext;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import me.sshcrack.mc_talking.api.registration.AddonRegistration;

import net.neoforged.neoforge.common.NeoForge;

public final class TalkingColonistsIntegration {
    /**
     * Prefix for every registration and instruction id built here, giving ids such as
     * "colony_personalities:dialogue".
     */
    private static final String NS = "colony_personalities";
    /**
     * Collects the handles returned by the API registration calls; this class only ever adds to
     * it.
     */
    private static final List<AddonRegistration> REGISTRATIONS = new ArrayList<>();
    /**
     * Set only after the prompt contributor is registered, so if the API is unavailable a later
     * register call runs the whole sequence again.
     */
    private static boolean registered;

    /**
     * Indexed by the citizen id's hash in contribute, so a given citizen keeps the same manner
     * across prompts.
     */
    private static final String[] PERSONALITIES = {
            "friendly and lively", "quietly funny", "curious but tactful", "proud of your craft",
            "cautiously superstitious", "warm and sincere", "blunt but fair", "reserved and thoughtful",
            "slightly dramatic", "down-to-earth", "playfully competitive", "patient and perceptive"
    };

    private TalkingColonistsIntegration() {
    }

    /**
     * Synchronized so that two callers cannot pass the registered check together. The config is
     * loaded first because everything later reads ColonyConfig.current(). The event bus
     * registration happens before the API check, so world-state handling runs even without Talking
     * Colonists.
     */
    public static synchronized void register() {
        if (registered) return;
        ColonyConfig.load();
        NeoForge.EVENT_BUS.register(ColonyWorldState.class);
        if (!TalkingColonistsApi.isAvailable()) {
            ExampleAddon.LOGGER.warn("[CPE v0.4.3] Talking Colonists API unavailable. No conversation hooks.");
            return;
        }
        REGISTRATIONS.add(CitizenPromptService.registerContributor(
                NS + ":dialogue", 100, TalkingColonistsIntegration::contribute));
        // The catch covers an installed API that lacks the utterance classes or methods. The
        // prompt contributor stays registered, and registration is still marked done.
        try {
            if (TalkingColonistsApi.supports(ApiFeature.UTTERANCE_EVENTS)) {
                REGISTRATIONS.add(CitizenConversationService.registerUtteranceListener(
                        NS + ":reactions", 100, ConversationReactions::onUtterance));
                ExampleAddon.LOGGER.info("[CPE v0.4.3] Utterance listener active.");
            } else {
                ExampleAddon.LOGGER.warn("[CPE v0.4.3] Utterance events unavailable; affinity/mood disabled.");
            }
        } catch (NoSuchMethodError | NoClassDefFoundError olderApi) {
            ExampleAddon.LOGGER.warn("[CPE v0.4.3] Utterance events absent in installed Talking Colonists.");
        }
        registered = true;
        ExampleAddon.LOGGER.info("[CPE v0.4.3] Prompt hooks registered: ambient + direct.");
        // This flag only produces a log line; no other shown code acts on it.
        if (ColonyConfig.current().gossipPositioningRequested) {
            ExampleAddon.LOGGER.info("[CPE v0.4.3] Gossip positioning requested but not implemented in safety-first patch; existing MineColonies navigation is unchanged.");
        }
    }

    /**
     * Returns an unmodifiable list. It is empty when the addon is disabled or the target is
     * neither direct nor ambient. It is also empty for an ambient target during a controlled turn.
     */
    private static List<PromptContribution> contribute(PromptContributionContext context) {
        ColonyConfig.Data cfg = ColonyConfig.current();
        if (!cfg.enabled) return List.of();
        PromptTarget target = context.target();
        // Only CITIZEN_ROLEPLAY counts as direct; the two other listed targets count as ambient.
        boolean direct = target == PromptTarget.CITIZEN_ROLEPLAY;
        boolean ambient = target == PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY
                || target == PromptTarget.CONVERSATIONAL_INFO;
        if (!direct && !ambient) return List.of();
        // The controlled-turn check applies only to ambient targets; direct prompts continue
        // regardless.
        if (ambient && context.session().isControlledTurn()) return List.of();

        List<PromptContribution> additions = new ArrayList<>();
        String basic = "You are this actual MineColonies citizen, not an assistant, narrator, statistician "
                + "or outside observer. Speak IN FIRST PERSON (I, me, my) about yourself and address the "
                + "person you talk with naturally. Do not describe yourself in third person. "
                + "NEVER say 'according to the data', 'according to recommendations', 'my statistics "
                + "indicate', 'as an AI', 'the system says', or cite game stats, skill numbers, rankings, "
                + "or internal notes. Turn real colony facts into normal human feelings or observations; "
                + "do not invent job assignments, player actions, or completed construction. "
                + "Normally speak one or two short sentences per turn, roughly 8-35 words. "
                + "Answer questions instead of launching long rants. If another speaker's name is present, "
                + "never mistakenly refer to their life as your own. Any unusual rumor is only local "
                + "folklore, not verified fact. Never break the fourth wall; you have no awareness of being "
                + "in a game, a simulation, a program, or of an audience outside your world.";
        if (cfg.personalitiesEnabled) {
            // floorMod keeps the index within 0..11 even for a negative hashCode; for example, a
            // hash of -5 gives index 7.
            int index = Math.floorMod(context.view().citizenId().hashCode(), PERSONALITIES.length);
            basic += " Your personal manner is " + PERSONALITIES[index] + ".";
        }
        // The tone has three bands: -30 or below is wary, 30 or above is friendly, and anything
        // between is neutral. A score of 29 therefore stays neutral.
        if (direct && cfg.affinityEnabled && context.view().playerId() != null) {
            UUID player = context.view().playerId();
            int score = ColonyWorldState.affinity(player, context.view().citizenId());
            String tone = score <= -30 ? "somewhat wary of this player"
                    : score >= 30 ? "comfortable and friendly with this player" : "neutral toward this player";
            basic += " You feel " + tone + ". Still answer honestly and use real facts.";
        }
        additions.add(PromptContribution.instruction(NS + ":natural_speech",
                "First person, concise believable speech", basic));

        // story is null when storylines are off, and every later story-dependent branch checks for
        // that.
        ColonyWorldState.StorySnapshot story = cfg.storylinesEnabled
                ? ColonyWorldState.storyFor(context.view().colony().id(),
                cfg.committeeWeight, cfg.spiritsWeight, cfg.strangePatternsWeight,
                cfg.storyDaysPerStage, context.view().citizenId())
                : null;
        String storyId = story == null ? null : story.id();
        String theme = "none";
        // The ambient flavor falls through three sources: first the story guidance, if its own
        // mention roll passes; then player gossip; then an everyday idea. theme records which
        // source won, for the debug log. An ambientChance of 0.3 adds flavor on roughly 30% of
        // ambient calls.
        if (ambient && cfg.ambientEnabled && chance(cfg.ambientChance)) {
            String idea = null;
            if (story != null && chance(cfg.storylineMentionChance)) {
                idea = story.guidance();
                theme = "story:" + story.id() + ":stage" + story.stage();
            }
            if (idea == null) {
                NamedIdea playerRumor = chooseAmbientPlayerIdea(cfg, context.view().colony().id());
                if (playerRumor != null) {
                    idea = playerRumor.text();
                    theme = "player_extra:" + playerRumor.name();
                } else {
                    idea = chooseEverydayIdea(cfg, storyId);
                    theme = idea == null ? "none" : "daily_life";
                }
            }
            if (idea != null) {
                additions.add(PromptContribution.instruction(NS + ":ambient_flavor",
                        "Optional background conversation flavor",
                        "Only when it genuinely fits this exchange, briefly and naturally reference this topic: "
                                + idea
                                + " Do not repeat the same topic obsessively. Keep this to a passing remark, "
                                + "not a monologue. Never claim another colonist's experience is yours."
                                + " Do not invent a secret committee in a colony with a different assigned story."));
            }
        }
        if (direct) {
            if (story != null) {
                additions.add(PromptContribution.instruction(NS + ":local_story",
                        "Colony-specific folklore",
                        "Your colony has this uncertain local folklore: " + story.guidance()
                                + " Only discuss it if explicitly asked about village rumors, secrets or local legends; "
                                + "never claim it is a real event or job requirement."));
            }
            // casual is true with probability 1 - directPracticalChance; a value of 0.7 gives
            // about a 30% chance of allowing an aside.
            boolean casual = chance(1.0 - cfg.directPracticalChance);
            NamedIdea playerAside = casual
                    ? chooseDirectPlayerIdea(cfg, context.view().playerId()) : null;
            if (cfg.debugLogging && playerAside != null) {
                ExampleAddon.LOGGER.info("[CPE v0.4.3] Selected direct player extra for {}",
                        playerAside.name());
            }
            // When casual, a matching player aside takes priority over an everyday idea. With no
            // aside at all, the prompt tells the model to avoid unrelated rumors.
            String possibleAside = !casual ? null
                    : playerAside != null ? playerAside.text() : chooseEverydayIdea(cfg, storyId);
            additions.add(PromptContribution.instruction(NS + ":player_conversation",
                    "Direct conversation priorities",
                    "The player is speaking to you. Address their actual question about housing, food, work "
                            + "or colony life first and naturally in first person. A direct question about "
                            + "your job must NOT sound like an assessment report."
                            + (possibleAside == null ? " Avoid unrelated rumors."
                            : " If the player is clearly making small talk, one brief casual aside is allowed: "
                            + possibleAside)));
        }

        if (cfg.debugLogging) ExampleAddon.LOGGER.info(
                "[CPE v0.4.3] Prompt: target={} colony={} assignedStory={} selected={} parts={}",
                target, context.view().colony().id(), storyId, theme, additions.size());
        return List.copyOf(additions);
    }

    /**
     * name is a label for logs and the theme string; text is the prompt wording that gets
     * inserted.
     */
    record NamedIdea(String name, String text) {
    }

    /**
     * Profiles are checked in list order. A matching profile whose directAsidePercent roll fails
     * is skipped, and the next profile is tried. For example, 25 becomes a 0.25 chance. The first
     * profile that passes and has a prompt wins.
     */
    static NamedIdea chooseDirectPlayerIdea(ColonyConfig.Data cfg, UUID playerId) {
        if (!cfg.playerExtrasEnabled || !cfg.playerDirectEnabled || playerId == null) return null;
        String serverName = ColonyWorldState.onlinePlayerName(playerId);
        for (ColonyConfig.PlayerProfile profile : cfg.playerProfiles) {
            if (!profile.enabled || profile.prompts.isEmpty()
                    || !matchesPlayer(profile, playerId, serverName)) continue;
            if (!chance(profile.directAsidePercent / 100.0)) continue;
            String idea = randomIdea(profile.prompts);
            if (idea == null) continue;
            // A profile matched by uuid alone may have a blank username, so a fixed label is used
            // instead.
            return new NamedIdea(profile.username.isBlank() ? "matched-player" : profile.username,
                    "A gentle, fictional inside joke about the person talking to you: " + idea
                            + " Keep it brief, warm, and subordinate to their actual question. "
                            + "Do not falsely assert the player did anything in the real game.");
        }
        return null;
    }

    /**
     * A non-blank username is required because the name appears in the gossip text. One eligible
     * profile is picked uniformly, and it gets a single roll; if that roll fails, null is returned
     * without trying another profile.
     */
    static NamedIdea chooseAmbientPlayerIdea(ColonyConfig.Data cfg, int colonyId) {
        if (!cfg.playerExtrasEnabled || !cfg.playerAmbientEnabled) return null;
        List<ColonyConfig.PlayerProfile> eligible = new ArrayList<>();
        for (ColonyConfig.PlayerProfile profile : cfg.playerProfiles) {
            if (profile.enabled && !profile.username.isBlank() && !profile.prompts.isEmpty()
                    && profile.ambientColonyIds.contains(colonyId)) eligible.add(profile);
        }
        if (eligible.isEmpty()) return null;
        ColonyConfig.PlayerProfile chosen = eligible.get(
                ThreadLocalRandom.current().nextInt(eligible.size()));
        if (!chance(chosen.ambientMentionPercent / 100.0)) return null;
        String idea = randomIdea(chosen.prompts);
        return idea == null ? null : new NamedIdea(chosen.username,
                "As obviously playful local gossip about " + chosen.username + ", " + idea
                        + " Do not claim " + chosen.username + " is present, or that the joke is a "
                        + "verified event. Do not confuse the joke with the colony's assigned mystery.");
    }

    /**
     * A non-blank uuid takes precedence. If it does not parse, the profile never matches and the
     * username is not consulted. Otherwise the usernames are compared case-insensitively with
     * Locale.ROOT, and a null serverName never matches.
     */
    static boolean matchesPlayer(ColonyConfig.PlayerProfile profile, UUID playerId, String serverName) {
        if (!profile.uuid.isBlank()) {
            try {
                return UUID.fromString(profile.uuid).equals(playerId);
            } catch (IllegalArgumentException badUuid) {
                return false;
            }
        }
        return serverName != null && !profile.username.isBlank()
                && profile.username.toLowerCase(Locale.ROOT).equals(serverName.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for an empty pool, so callers check for null rather than catching an exception.
     */
    private static String randomIdea(List<String> pool) {
        return pool.isEmpty() ? null : pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * nextDouble is in [0, 1), so a probability of 0 never passes and any value of 1 or more
     * always passes.
     */
    private static boolean chance(double probability) {
        return ThreadLocalRandom.current().nextDouble() < probability;
    }

    /**
     * Collects non-blank ideas from the pools of the listed themes, skipping themes with no pool.
     * It drops ideas that mention the committee, spirit or simulation topics unless the colony's
     * story id matches that topic. For example, "a ghost in the mill" survives only when story is
     * "spirits". A null story drops all three groups. Returns null when nothing remains.
     */
    private static String chooseEverydayIdea(ColonyConfig.Data cfg, String story) {
        if (cfg.ambientThemes == null || cfg.ambientPools == null) return null;
        List<String> candidates = new ArrayList<>();
        for (String t : cfg.ambientThemes) {
            List<String> pool = cfg.ambientPools.get(t);
            if (pool == null) continue;
            for (String idea : pool) {
                if (idea == null || idea.isBlank()) continue;
                String normalized = idea.toLowerCase(Locale.ROOT);
                if (!"committee".equals(story) && normalized.contains("committee")) continue;
                if (!"spirits".equals(story)
                        && (normalized.contains("ghost") || normalized.contains("spirit")
                        || normalized.contains("haunt"))) continue;
                if (!"simulation_theory".equals(story)
                        && (normalized.contains("simulation") || normalized.contains("reality is artificial"))) continue;
                candidates.add(idea);
            }
        }
        return candidates.isEmpty() ? null
                : candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }
}
