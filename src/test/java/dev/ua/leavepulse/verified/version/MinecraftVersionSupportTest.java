/*
 * Checks the parser that pulls a game version out of free-form server version strings. It also
 * checks aggregate, which folds several such strings into a min-max range tagged with a source
 * label.
 */
package dev.ua.leavepulse.verified.version;

import java.util.List;

import org.junit.jupiter.api.Test;

import static dev.ua.leavepulse.verified.version.MinecraftVersionSupport.aggregate;
import static dev.ua.leavepulse.verified.version.MinecraftVersionSupport.parseLoose;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MinecraftVersionSupportTest {
    @Test
    void parseLooseFindsTheFirstMinecraftVersion() {
        assertEquals("1.20.4", parseLoose("Paper 1.20.4", "ping").displayVersion());
        // The version can sit inside brackets after other text, including a build number.
        assertEquals("1.20.4", parseLoose("git-Paper-496 (MC: 1.20.4)", "ping").displayVersion());
        // When one string holds two versions, the first one wins.
        assertEquals("1.8", parseLoose("Spigot 1.8 / 1.9", "ping").displayVersion());
        // Dotted numbers such as 3.3.0 and 21.0.1 are not taken as game versions, so the result is
        // empty.
        assertTrue(parseLoose("Velocity 3.3.0 on Java 21.0.1", "ping").isEmpty());
        assertTrue(parseLoose(null, "ping").isEmpty());
    }

    @Test
    void aggregateComparesNumerically() {
        // Numeric comparison puts 1.9.4 below 1.10 and 1.20.4, whereas string order would put
        // 1.9.4 last. Entries that cannot be parsed are skipped.
        MinecraftVersionInfo range = aggregate(List.of("Paper 1.9.4", "Paper 1.20.4", "junk", "Paper 1.10"), "ping");
        assertEquals(List.of("1.9.4-1.20.4", "1.9.4", "1.20.4", "ping"),
            List.of(range.displayVersion(), range.minVersion(), range.maxVersion(), range.source()));
        // Equal min and max collapse the range to a single version.
        assertEquals("1.20.4", aggregate(List.of("Paper 1.20.4", "Purpur 1.20.4"), "ping").displayVersion());
        assertTrue(aggregate(List.of("junk"), "ping").isEmpty());
        assertTrue(aggregate(List.of(), "ping").isEmpty());
    }
}
