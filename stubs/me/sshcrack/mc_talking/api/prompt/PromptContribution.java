// Stand-in for the Talking Colonists API: one part that an add-on adds to a citizen's prompt.
package me.sshcrack.mc_talking.api.prompt;

public record PromptContribution(String id, String title, String text) {
    public static PromptContribution instruction(String id, String title, String text) {
        return new PromptContribution(id, title, text);
    }
}
