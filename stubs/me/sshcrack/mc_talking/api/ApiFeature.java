// Stand-in for the Talking Colonists API: optional features an installed version may offer.
package me.sshcrack.mc_talking.api;

public enum ApiFeature {
    UTTERANCE_EVENTS
}
