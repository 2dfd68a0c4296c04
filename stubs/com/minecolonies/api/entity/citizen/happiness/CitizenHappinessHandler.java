// Stand-in for MineColonies' happiness handler: keeps the modifiers added to a citizen.
package com.minecolonies.api.entity.citizen.happiness;

import java.util.ArrayList;
import java.util.List;

public class CitizenHappinessHandler {
    private final List<ExpirationBasedHappinessModifier> modifiers = new ArrayList<>();

    public void addModifier(ExpirationBasedHappinessModifier modifier) { modifiers.add(modifier); }

    public List<ExpirationBasedHappinessModifier> getModifiers() { return List.copyOf(modifiers); }
}
