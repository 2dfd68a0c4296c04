// Stand-in for the Talking Colonists API: what a prompt is for, as handed to contributors.
package me.sshcrack.mc_talking.api.prompt;

import java.util.UUID;

public record PromptContributionContext(PromptTarget target, Session session, View view) {
    public record Session(boolean isControlledTurn) {}

    public record View(UUID citizenId, UUID playerId, Colony colony) {}

    public record Colony(int id) {}
}
