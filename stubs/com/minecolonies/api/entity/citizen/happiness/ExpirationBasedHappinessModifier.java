// Stand-in for MineColonies' happiness modifier that expires after some days.
package com.minecolonies.api.entity.citizen.happiness;

public record ExpirationBasedHappinessModifier(String id, double weight, StaticHappinessSupplier supplier, int days) {
}
