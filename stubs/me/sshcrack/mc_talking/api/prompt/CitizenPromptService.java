// Stand-in for the Talking Colonists API: add-ons contribute parts to a citizen's prompt.
package me.sshcrack.mc_talking.api.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import me.sshcrack.mc_talking.api.registration.AddonRegistration;

public final class CitizenPromptService {
    private static final Map<AddonRegistration, Function<PromptContributionContext, List<PromptContribution>>> CONTRIBUTORS =
            new TreeMap<>();

    private CitizenPromptService() {}

    public static synchronized AddonRegistration registerContributor(
            String id, int priority, Function<PromptContributionContext, List<PromptContribution>> contributor) {
        AddonRegistration registration = new AddonRegistration(id, priority);
        CONTRIBUTORS.put(registration, contributor);
        return registration;
    }

    /** What Talking Colonists does before a reply: every contributor's parts, in priority order. */
    public static synchronized List<PromptContribution> collect(PromptContributionContext context) {
        List<PromptContribution> parts = new ArrayList<>();
        for (var contributor : CONTRIBUTORS.values()) parts.addAll(contributor.apply(context));
        return parts;
    }
}
