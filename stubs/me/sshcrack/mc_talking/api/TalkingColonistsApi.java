// Stand-in for the Talking Colonists API: whether it is installed and what it offers.
package me.sshcrack.mc_talking.api;

public final class TalkingColonistsApi {
    private TalkingColonistsApi() {}

    /** The stand-in is on the classpath whenever the mod is, so its API is always there. */
    public static boolean isAvailable() { return true; }

    /** The stand-in offers every feature it names. */
    public static boolean supports(ApiFeature feature) { return feature != null; }
}
