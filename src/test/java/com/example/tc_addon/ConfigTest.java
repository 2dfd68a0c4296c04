/*
 * Checks how ColonyConfig.load turns what it finds in config/colony_personalities at start into
 * ColonyConfig.current(). An old flat file is upgraded with a backup, and a settings.json beside
 * it is imported. Unreadable JSON falls back to defaults, and out-of-range values are pulled into
 * range.
 */
package com.example.tc_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigTest extends GameTest {
    @Test
    void oldFlatFileIsUpgradedWithABackupAndItsChancesBecomeWeights() throws Exception {
        String old = "{\"committeeChance\": 0.2, \"spiritsShareOfAlternatives\": 0.25, \"storyDaysPerStage\": 5}";
        Files.writeString(CONFIG, old);
        ColonyConfig.load();
        ColonyConfig.Data cfg = ColonyConfig.current();
        // The old committeeChance of 0.2 becomes a weight of 20. The remaining 0.8 is split by
        // spiritsShareOfAlternatives: 0.25 × 0.8 = 0.2 goes to spirits and 0.75 × 0.8 = 0.6 to
        // strange patterns, giving weights of 20, 20 and 60.
        assertEquals(20.0, cfg.committeeWeight, 1e-9);
        assertEquals(20.0, cfg.spiritsWeight, 1e-9);
        assertEquals(60.0, cfg.strangePatternsWeight, 1e-9);
        assertEquals(5, cfg.storyDaysPerStage);
        assertEquals(old, Files.readString(CONFIG.resolveSibling("config.before-upgrade.json")));
        assertTrue(Files.readString(CONFIG).contains("\"secretCommittee\": 20.0"));
    }

    @Test
    void settingsJsonIsImportedAndKept() throws Exception {
        // With no config.json, the loader imports settings.json, writes a new config.json from it
        // and leaves settings.json where it was.
        Files.delete(CONFIG);
        Path settings = CONFIG.resolveSibling("settings.json");
        Files.writeString(settings, "{\"mysteries\": {\"daysPerStage\": 7}}");
        ColonyConfig.load();
        assertEquals(7, ColonyConfig.current().storyDaysPerStage);
        assertTrue(Files.readString(CONFIG).contains("\"daysPerStage\": 7"));
        assertTrue(Files.exists(settings));
    }

    @Test
    void invalidJsonRunsOnDefaultsAndLeavesTheFileAsItWas() throws Exception {
        config("{'mysteries':{'daysPerStage':9}}");
        Files.writeString(CONFIG, "{\"mysteries\": {\"daysPerStage\": ");
        ColonyConfig.load();
        // The result is the default 3, not the 9 loaded just before, so a broken file resets to
        // defaults instead of keeping the last good values.
        assertEquals(3, ColonyConfig.current().storyDaysPerStage);
        assertEquals("{\"mysteries\": {\"daysPerStage\": ", Files.readString(CONFIG));
    }

    @Test
    void valuesAreClamped() throws Exception {
        config("{'conversations':{'ambientFlavorPercent':250,'directPracticalPercent':-5},"
                + "'mysteries':{'daysPerStage':0,'weights':{'secretCommittee':0,'spirits':0,'strangePatterns':-1}},"
                + "'relationships':{'affinityDailyLimit':99,'happinessDailyLimit':0,'happinessCooldownTicks':5,"
                + "'persuasionDifficulty':'brutal'}}");
        ColonyConfig.Data cfg = ColonyConfig.current();
        // Percents become chances from 0 to 1, so 250% gives 1.0 and -5% gives 0.0.
        assertEquals(1.0, cfg.ambientChance);
        assertEquals(0.0, cfg.directPracticalChance);
        assertEquals(1, cfg.storyDaysPerStage);
        // With every mystery weight at zero or below, committee gets 50.
        assertEquals(50.0, cfg.committeeWeight);
        // The out-of-range relationship values come back as 12, 1 and 1200, and the unknown
        // difficulty name comes back as normal.
        assertEquals(12, cfg.affinityDailyLimit);
        assertEquals(1, cfg.happinessDailyLimit);
        assertEquals(1200L, cfg.happinessCooldownTicks);
        assertEquals("normal", cfg.persuasionDifficulty);
    }
}
