// Stand-in for the Talking Colonists API: which kind of reply a prompt is built for.
package me.sshcrack.mc_talking.api.prompt;

public enum PromptTarget {
    CITIZEN_ROLEPLAY, SYSTEM_CONTROLLED_ROLEPLAY, CONVERSATIONAL_INFO
}
