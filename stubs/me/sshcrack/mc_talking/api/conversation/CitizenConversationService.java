// Stand-in for the Talking Colonists API: add-ons hear what is said to citizens.
package me.sshcrack.mc_talking.api.conversation;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import me.sshcrack.mc_talking.api.registration.AddonRegistration;

public final class CitizenConversationService {
    private static final Map<AddonRegistration, Consumer<ConversationUtteranceEvent>> LISTENERS = new TreeMap<>();

    private CitizenConversationService() {}

    public static synchronized AddonRegistration registerUtteranceListener(
            String id, int priority, Consumer<ConversationUtteranceEvent> listener) {
        AddonRegistration registration = new AddonRegistration(id, priority);
        LISTENERS.put(registration, listener);
        return registration;
    }

    /** What Talking Colonists does after each utterance: every listener hears it, in priority order. */
    public static synchronized void publish(ConversationUtteranceEvent event) {
        for (var listener : LISTENERS.values()) listener.accept(event);
    }
}
