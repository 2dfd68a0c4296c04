// Stand-in for the Talking Colonists API: one add-on's registration; higher priorities are asked first.
package me.sshcrack.mc_talking.api.registration;

import java.util.Comparator;

public record AddonRegistration(String id, int priority) implements Comparable<AddonRegistration> {
    private static final Comparator<AddonRegistration> ORDER =
            Comparator.comparingInt(AddonRegistration::priority).reversed().thenComparing(AddonRegistration::id);

    @Override
    public int compareTo(AddonRegistration other) { return ORDER.compare(this, other); }
}
