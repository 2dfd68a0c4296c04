// Stand-in for MineColonies' citizen data: the citizen's happiness handler.
package com.minecolonies.api.colony;

import com.minecolonies.api.entity.citizen.happiness.CitizenHappinessHandler;

public class CitizenData {
    private final CitizenHappinessHandler happinessHandler = new CitizenHappinessHandler();

    public CitizenHappinessHandler getCitizenHappinessHandler() { return happinessHandler; }

    /** MineColonies syncs dirty data to clients after the delay; the stand-in has no clients. */
    public void markDirty(int delay) {}
}
