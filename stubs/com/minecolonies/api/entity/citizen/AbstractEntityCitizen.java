// Stand-in for MineColonies' citizen entity: its id and its citizen data.
package com.minecolonies.api.entity.citizen;

import java.util.UUID;

import com.minecolonies.api.colony.CitizenData;

public abstract class AbstractEntityCitizen {
    private final UUID uuid;
    private final CitizenData citizenData;

    protected AbstractEntityCitizen(UUID uuid, CitizenData citizenData) {
        this.uuid = uuid;
        this.citizenData = citizenData;
    }

    public UUID getUUID() { return uuid; }

    public CitizenData getCitizenData() { return citizenData; }
}
