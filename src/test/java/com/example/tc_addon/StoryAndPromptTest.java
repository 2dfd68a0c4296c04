/*
 * Tests the colony mystery and the prompt text built around it. A colony's mystery is kept in
 * world state across restarts, and an unknown stored mystery is replaced. The tone follows fixed
 * affinity bounds, and everyday topics tied to another mystery are dropped. Player extras match a
 * profile to a player and gossip only in the colonies listed.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class StoryAndPromptTest extends GameTest {
    /**
     * A shared config fragment without outer braces: ambient flavour is always on, mystery
     * mentions are off and the committee mystery is certain. Callers wrap it in braces and add
     * their own sections.
     */
    private static final String AMBIENT_ONLY_TOPICS =
            "'conversations':{'ambientFlavorPercent':100},'mysteries':{'mentionPercent':0,"
                    + "'weights':{'secretCommittee':100,'spirits':0,'strangePatterns':0}}";

    @Test
    void aColonyKeepsItsMysteryAcrossARestart() throws Exception {
        // The weights decide only the first draw. Colony 1 draws committee with all weight on the
        // first value and keeps it after the restart, even with all weight moved to the second.
        assertEquals("committee", ColonyWorldState.storyFor(1, 100, 0, 0, 3, citizen.getUUID()).id());
        restart(0, null);
        assertEquals("committee", ColonyWorldState.storyFor(1, 0, 100, 0, 3, citizen.getUUID()).id());
    }

    @Test
    void anUnknownOldMysteryMigratesToAnAlternative() throws Exception {
        restart(0, "{'colonyStories':{'1':'haunted_mine'}}");
        // The stored haunted_mine is not a known mystery, so another is chosen, here
        // simulation_theory.
        assertEquals("simulation_theory", ColonyWorldState.storyFor(1, 100, 0, 100, 3, citizen.getUUID()).id());
    }

    @Test
    void theToneFollowsAffinityFromMinus30And30() throws Exception {
        String relationship = player.getUUID() + ":" + citizen.getUUID();
        // Both bounds are inclusive: exactly -30 already reads as wary, and exactly 30 as
        // friendly.
        restart(0, "{'affinities':{'" + relationship + "':-30}}");
        assertTrue(part(direct(), "natural_speech").contains("somewhat wary of this player"));
        restart(0, "{'affinities':{'" + relationship + "':30}}");
        assertTrue(part(direct(), "natural_speech").contains("comfortable and friendly with this player"));
    }

    @Test
    void everydayTopicsOfAnotherMysteryAreFilteredOut() throws Exception {
        config("{" + AMBIENT_ONLY_TOPICS + ",'ambientTopics':{'enabledThemes':['t'],'pools':{'t':['Share a ghost story.']}}}");
        // The ghost story belongs to another mystery, so no topic is left and the mod gives no
        // ambient_flavor part at all; the committee topic passes.
        assertNull(part(ambient(1), "ambient_flavor"));
        config("{" + AMBIENT_ONLY_TOPICS + ",'ambientTopics':{'enabledThemes':['t'],'pools':{'t':['Plan a committee picnic.']}}}");
        assertTrue(part(ambient(1), "ambient_flavor").contains("Plan a committee picnic."));
    }

    @Test
    void playerExtrasMatchByUuidElseByOnlineNameAndNeverByAMalformedUuid() {
        UUID id = player.getUUID();
        // A UUID match needs no online name. A blank UUID falls back to the name, regardless of
        // case. A UUID that differs, or one that cannot be parsed, fails even when the name
        // matches.
        assertTrue(TalkingColonistsIntegration.matchesPlayer(profile("", id.toString()), id, null));
        assertTrue(TalkingColonistsIntegration.matchesPlayer(profile("steve", ""), id, "Steve"));
        assertFalse(TalkingColonistsIntegration.matchesPlayer(profile("Steve", UUID.randomUUID().toString()), id, "Steve"));
        assertFalse(TalkingColonistsIntegration.matchesPlayer(profile("Steve", "not-a-uuid"), id, "Steve"));
    }

    @Test
    void ambientPlayerGossipOnlyInListedColonies() throws Exception {
        // No themes are enabled, so only gossip can fill ambient_flavor. Alex is not online; the
        // profile's username is what names him in the text.
        config("{" + AMBIENT_ONLY_TOPICS + ",'ambientTopics':{'enabledThemes':[]},'playerExtras':{'enabled':true,"
                + "'allowAmbientGossip':true,'profiles':[{'enabled':true,'username':'Alex','ambientColonyIds':[2],"
                + "'ambientMentionPercent':100,'prompts':['they talk to sheep.']}]}}");
        // Colony 1 is not in ambientColonyIds, so it gets nothing, while colony 2 gets the gossip.
        assertNull(part(ambient(1), "ambient_flavor"));
        assertTrue(part(ambient(2), "ambient_flavor").contains("gossip about Alex, they talk to sheep."));
    }

    /**
     * Builds a profile with only a username and a UUID string; every other field keeps its
     * default.
     */
    private static ColonyConfig.PlayerProfile profile(String username, String uuid) {
        ColonyConfig.PlayerProfile profile = new ColonyConfig.PlayerProfile();
        profile.username = username;
        profile.uuid = uuid;
        return profile;
    }
}
