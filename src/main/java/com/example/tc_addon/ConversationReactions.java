/*
 * Turns a player's spoken line to a colonist into an affinity change and, sometimes, a short-lived
 * MineColonies happiness modifier. onUtterance filters the event and classify maps the text to a
 * reaction by phrase matching. ColonyWorldState applies the daily affinity limit and the mood
 * gates, and applyTemporaryHappiness adds the modifier. Mood use is recorded only after the
 * modifier was actually added.
 */
package com.example.tc_addon;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.happiness.ExpirationBasedHappinessModifier;
import com.minecolonies.api.entity.citizen.happiness.StaticHappinessSupplier;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.sshcrack.mc_talking.api.conversation.ConversationKind;
import me.sshcrack.mc_talking.api.conversation.ConversationUtteranceEvent;

public final class ConversationReactions {
    /**
     * NONE means the line is ignored; each other reaction has its own affinity delta.
     */
    enum Reaction { NONE, PRAISE, PERSUASION, INSULT }
    private ConversationReactions() {}

    /**
     * Only player-spoken lines in player conversations with a known speaker and citizen count.
     * Praise is dropped entirely, for both affinity and mood, when the player's affinity is below
     * -30.
     */
    public static void onUtterance(ConversationUtteranceEvent event) {
        ColonyConfig.Data cfg = ColonyConfig.current();
        if (!cfg.enabled || (!cfg.affinityEnabled && !cfg.happinessEffectsEnabled)) return;
        if (event.kind() != ConversationKind.PLAYER || event.speaker() != ConversationUtteranceEvent.Speaker.PLAYER
                || event.speakerId() == null || event.citizen() == null) return;
        Reaction reaction = classify(event.text());
        if (reaction == Reaction.NONE) return;
        UUID playerId = event.speakerId(); AbstractEntityCitizen citizen = event.citizen(); UUID citizenId = citizen.getUUID(); long tick = event.gameTimeTicks();
        int oldAffinity = ColonyWorldState.affinity(playerId, citizenId);
        if (reaction == Reaction.PRAISE && oldAffinity < -30) return;
        if (cfg.affinityEnabled) {
            // Insult -4, persuasion +3, praise +2 before clamping; a null result means the daily
            // limit or a missing world file blocked it.
            int delta = reaction == Reaction.INSULT ? -4 : reaction == Reaction.PERSUASION ? 3 : 2;
            Integer updated = ColonyWorldState.adjustAffinity(playerId, citizenId, delta, tick, cfg.affinityDailyLimit);
            if (cfg.debugLogging && updated != null) ExampleAddon.LOGGER.info("[CPE v0.4.3] Affinity changed for citizen={}, player={} by {}, now {}", citizenId, playerId, delta, updated);
        }
        // The gates are checked before the random roll, and a failed roll spends nothing, so the
        // next line can try again.
        if (cfg.happinessEffectsEnabled && ColonyWorldState.canApplyMood(citizenId, tick, cfg.happinessDailyLimit)) {
            double probability = cfg.happinessEffectChance;
            // Only persuasion is scaled by difficulty. Example: chance 0.6 on easy gives 0.75, and
            // 0.9 on easy gives 1.125, which the cap below turns into 1.0.
            if (reaction == Reaction.PERSUASION) probability *= switch (cfg.persuasionDifficulty) {
                case "easy" -> 1.25;
                case "hard" -> 0.75;
                default -> 1.0;
            };
            if (ThreadLocalRandom.current().nextDouble() >= Math.min(1.0, probability)) return;
            // Praise and persuasion both lift mood; only insults lower it.
            boolean positive = reaction != Reaction.INSULT;
            if (applyTemporaryHappiness(citizen, positive)) {
                ColonyWorldState.markMoodApplied(citizenId, tick, cfg.happinessCooldownTicks);
                if (cfg.debugLogging) ExampleAddon.LOGGER.info("[CPE v0.4.3] Temporary mood applied to {}: {}", citizenId, positive ? "positive" : "negative");
            }
        }
    }

    /**
     * Lowercases the text and turns everything but letters, digits, apostrophes and spaces into
     * spaces. It then collapses runs and pads both ends, so phrases match only as whole words.
     */
    static Reaction classify(String speech) {
        if (speech == null) return Reaction.NONE;
        String padded = " " + speech.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9' ]", " ").replaceAll("\\s+", " ").trim() + " ";
        if (padded.contains(" don't ") || padded.contains(" do not ") || padded.contains(" not ") || padded.contains(" never ") || padded.contains(" didn't ") || padded.contains(" doubt ")) {
            if ((padded.contains(" believe in you ") || padded.contains(" you can do it ") || padded.contains(" proud of you "))
                    && !padded.matches(".* (\\w*n't|not|never|doubt)( think| believe| really)? (believe in you|you can do it|proud of you) .*")) return Reaction.PERSUASION;
            return Reaction.NONE;
        }
        // Insults are checked before persuasion and praise, so a line containing both counts as an
        // insult.
        if (has(padded, "you are useless", "you're useless", "i hate you", "you're worthless", "you are worthless", "you suck",
                "you're an idiot", "you are an idiot", "you're terrible at your job", "you are terrible at your job")) return Reaction.INSULT;
        if (has(padded, "i believe in you", "you can do it", "i'm proud of you", "i am proud of you", "i know you can", "i'm sorry for what i said", "i apologize to you")) return Reaction.PERSUASION;
        if (has(padded, "thank you for your work", "you did a great job", "you did good work", "good job", "great work", "i appreciate your work", "you're doing great")) return Reaction.PRAISE;
        return Reaction.NONE;
    }

    /**
     * Wraps each fragment in spaces, relying on the padding done by classify.
     */
    private static boolean has(String sentence, String... fragments) { for (String fragment : fragments) if (sentence.contains(" " + fragment + " ")) return true; return false; }

    /**
     * Adds a conversation modifier with a static value of 1.18 or 0.82 and marks the citizen data
     * dirty. Catching LinkageError lets an absent or changed MineColonies class fall back to
     * affinity only; false tells the caller not to record mood use.
     */
    private static boolean applyTemporaryHappiness(AbstractEntityCitizen citizen, boolean positive) {
        try {
            if (citizen.getCitizenData() == null) return false;
            citizen.getCitizenData().getCitizenHappinessHandler().addModifier(new ExpirationBasedHappinessModifier(
                    "colony_personalities_conversation", 0.75, new StaticHappinessSupplier(positive ? 1.18 : 0.82), 2));
            citizen.getCitizenData().markDirty(10); return true;
        } catch (LinkageError | RuntimeException e) {
            ExampleAddon.LOGGER.warn("[CPE v0.4.3] MineColonies happiness bridge unavailable; keeping affinity only: {}", e.toString()); return false;
        }
    }
}
