// Stand-in for the Talking Colonists API: one thing said in a conversation with a citizen.
package me.sshcrack.mc_talking.api.conversation;

import java.util.UUID;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

public record ConversationUtteranceEvent(ConversationKind kind, Speaker speaker, UUID speakerId,
                                         AbstractEntityCitizen citizen, String text, long gameTimeTicks) {
    public enum Speaker { PLAYER }
}
