/*
 * Mod entry point that registers the talking-colonists integration when the mod is constructed,
 * and holds the mod id and shared logger.
 */
package com.example.tc_addon;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ExampleAddon.MOD_ID)
public class ExampleAddon {
    public static final String MOD_ID    = "colony_personalities";
    public static final Logger LOGGER    = LoggerFactory.getLogger(MOD_ID);

    public ExampleAddon(IEventBus modEventBus, ModContainer modContainer) {
        TalkingColonistsIntegration.register();
    }
}
