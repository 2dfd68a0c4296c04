/*
 * Checks how ConversationReactions.classify sorts a player's line and how the mod limits each
 * effect: affinity changes per day, praise at low affinity, and happiness modifiers under a
 * cooldown and a daily cap. At 24000 ticks per day, tick 24100 falls on the next day.
 */
package com.example.tc_addon;

import static com.example.tc_addon.ConversationReactions.classify;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.example.tc_addon.ConversationReactions.Reaction;
import com.minecolonies.api.entity.citizen.happiness.ExpirationBasedHappinessModifier;
import org.junit.jupiter.api.Test;

class ReactionsTest extends GameTest {
    @Test
    void praisePersuasionInsultsAndNegationsAreRecognised() {
        assertEquals(Reaction.PRAISE, classify("Great work, friend!"));
        assertEquals(Reaction.PERSUASION, classify("I'm proud of you."));
        assertEquals(Reaction.INSULT, classify("You're worthless"));
        assertEquals(Reaction.NONE, classify("You are not useless"));
        assertEquals(Reaction.NONE, classify("I don't think you did a great job"));
        assertEquals(Reaction.PERSUASION, classify("Don't give up, I believe in you"));
        assertEquals(Reaction.NONE, classify("I don't believe in you"));
        assertEquals(Reaction.NONE, classify("I doubt you can do it"));
        assertEquals(Reaction.NONE, classify("Where is the bakery?"));
    }

    @Test
    void affinityChangesStayWithinTheDailyLimit() throws Exception {
        config("{'relationships':{'affinityDailyLimit':1,'happinessEffectPercent':0}}");
        say("good job", 100);
        say("good job", 200);
        // The limit of 1 counts changes, not points: the first praise adds 2 and the second on the
        // same day adds nothing. The next day allows another +2.
        assertEquals(2, affinity());
        say("good job", 24100);
        assertEquals(4, affinity());
    }

    @Test
    void praiseIsIgnoredBelowMinus30ButPersuasionIsNot() throws Exception {
        config("{'relationships':{'happinessEffectPercent':0}}");
        // Affinity -31 is set through the saved state. Praise does nothing below -30, while
        // persuasion adds 3, giving -28.
        restart(0, "{'affinities':{'" + player.getUUID() + ":" + citizen.getUUID() + "':-31}}");
        say("good job", 100);
        assertEquals(-31, affinity());
        say("I believe in you", 200);
        assertEquals(-28, affinity());
    }

    @Test
    void moodChangesKeepTheCooldownAndTheDailyLimit() throws Exception {
        config("{'relationships':{'happinessEffectPercent':100,'happinessCooldownTicks':1200,'happinessDailyLimit':2}}");
        // Tick 100 adds a modifier, and tick 600 is only 500 ticks later, inside the 1200
        // cooldown. Tick 1300 is 1200 after tick 100 and adds the insult's 0.82. Tick 2600 hits
        // the daily limit of 2. Tick 24100 is a new day, so a third modifier appears.
        say("good job", 100);
        say("good job", 600);
        say("you suck", 1300);
        say("good job", 2600);
        List<ExpirationBasedHappinessModifier> mods = citizen.getCitizenData().getCitizenHappinessHandler().getModifiers();
        assertEquals(2, mods.size());
        assertEquals(0.82, mods.get(1).supplier().value());
        say("good job", 24100);
        assertEquals(3, citizen.getCitizenData().getCitizenHappinessHandler().getModifiers().size());
    }
}
