// Stand-in for MineColonies' fixed happiness value of a modifier.
package com.minecolonies.api.entity.citizen.happiness;

public record StaticHappinessSupplier(double value) {
}
