// Stand-in for the Talking Colonists API: who a conversation is with.
package me.sshcrack.mc_talking.api.conversation;

public enum ConversationKind {
    PLAYER
}
