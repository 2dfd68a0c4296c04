/*
 * Runs each job of the mod once through the game: registering on start, creating and rereading the
 * config, saving and clearing world state, building direct and ambient prompt parts, advancing the
 * mystery by day, and turning player lines into affinity and happiness changes. All setup comes
 * from GameTest. Config edits go through the config helper before the prompt is collected, so they
 * take effect in that prompt.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.minecolonies.api.entity.citizen.happiness.ExpirationBasedHappinessModifier;
import game.Game;
import me.sshcrack.mc_talking.api.prompt.PromptContribution;
import me.sshcrack.mc_talking.api.prompt.PromptTarget;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** One test for each job in shared/JOBS.md. */
class JobsTest extends GameTest {
    @Test
    void startRegistersTheWorldStateTheContributorAndTheListener() {
        assertEquals("Steve", ColonyWorldState.onlinePlayerName(player.getUUID()));
        assertNotNull(part(direct(), "natural_speech"));
        say("Good job today!", 1200);
        // Praise moves affinity from 0 to 2.
        assertEquals(2, affinity());
    }

    @Test
    void configIsCreatedOnFirstStartAndAdminEditsAreRead() throws Exception {
        Files.delete(CONFIG);
        ColonyConfig.load();
        String created = Files.readString(CONFIG);
        assertTrue(created.contains("\"playerExtras\""));
        // The edit relies on the default file containing exactly "daysPerStage": 3; if that format
        // changed, replace would leave the text as it was and the load would still give 3.
        String edited = created.replace("\"daysPerStage\": 3", "\"daysPerStage\": 9");
        Files.writeString(CONFIG, edited);
        ColonyConfig.load();
        assertEquals(9, ColonyConfig.current().storyDaysPerStage);
        // Loading a valid, current file leaves its text exactly as the admin wrote it.
        assertEquals(edited, Files.readString(CONFIG));
    }

    @Test
    void worldStateIsReadAtStartWrittenOnChangeAndClearedAtStop() throws Exception {
        say("Good job today!", 1200);
        // The state file keys affinities by playerUUID:citizenUUID and is written right after the
        // change, without any stop.
        assertTrue(Files.readString(STATE).contains(player.getUUID() + ":" + citizen.getUUID() + "\": 2"));
        restart(0, null);
        assertEquals(2, affinity());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertNull(ColonyWorldState.onlinePlayerName(player.getUUID()));
        // Posting the stop here clears affinity to 0; @AfterEach then posts logout and stop a
        // second time.
        stopGame();
        assertEquals(0, affinity());
    }

    @Test
    void directPromptHasMannerToneFolkloreAndAPlayerAside() throws Exception {
        // The profile's username is STEVE while the player logged in as Steve, so names match
        // regardless of case.
        config("{'conversations':{'directPracticalPercent':0},'playerExtras':{'enabled':true,"
                + "'profiles':[{'enabled':true,'username':'STEVE','prompts':['Tease them about dirt huts.']}]}}");
        List<PromptContribution> parts = direct();
        assertTrue(part(parts, "natural_speech").contains("Your personal manner is"));
        // An affinity of 0 gives the neutral tone.
        assertTrue(part(parts, "natural_speech").contains("You feel neutral toward this player"));
        assertTrue(part(parts, "local_story").contains("Current chapter"));
        assertTrue(part(parts, "player_conversation").contains("Tease them about dirt huts."));
    }

    @Test
    void ambientPromptAddsTheMysteryChapterOutsideControlledTurns() throws Exception {
        config("{'conversations':{'ambientFlavorPercent':100},'mysteries':{'mentionPercent':100}}");
        List<PromptContribution> parts = ambient(Game.COLONY);
        assertEquals(2, parts.size());
        assertTrue(part(parts, "ambient_flavor").contains("Current chapter"));
        // On a controlled turn the mod adds nothing at all.
        assertEquals(List.of(), Game.prompt(PromptTarget.SYSTEM_CONTROLLED_ROLEPLAY, true,
                citizen.getUUID(), null, Game.COLONY));
    }

    @Test
    void mysteryIsDrawnByWeightAndMovesOnEveryDaysPerStageUpToTheFourthChapter() throws Exception {
        // With only spirits weighted, the draw must give the spirits mystery. With daysPerStage at
        // 2, day 0 is the first chapter and day 2 the second; day 100, fifty periods on, is still
        // only the fourth.
        config("{'mysteries':{'daysPerStage':2,'weights':{'secretCommittee':0,'spirits':100,'strangePatterns':0}}}");
        assertTrue(part(direct(), "local_story").contains("departed spirits"));
        assertTrue(part(direct(), "local_story").contains("Current chapter: First whispers."));
        restart(2, null);
        assertTrue(part(direct(), "local_story").contains("Current chapter: More witnesses."));
        restart(100, null);
        assertTrue(part(direct(), "local_story").contains("Current chapter: Living with uncertainty."));
    }

    @Test
    void whatThePlayerSaysMovesAffinityAndMood() throws Exception {
        // Affinity adds praise +2, persuasion +3 (see ReactionsTest) and insult -4, so 0 + 2 + 3 -
        // 4 = 1. Only the line at tick 1200 leaves a happiness modifier, 1.18, because the next
        // two come 100 and 200 ticks later, inside the cooldown.
        config("{'relationships':{'happinessEffectPercent':100}}");
        say("Good job today!", 1200);
        say("I believe in you", 1300);
        say("you are useless", 1400);
        assertEquals(1, affinity());
        List<ExpirationBasedHappinessModifier> mods = citizen.getCitizenData().getCitizenHappinessHandler().getModifiers();
        assertEquals(1, mods.size());
        assertEquals(1.18, mods.get(0).supplier().value());
    }
}
