/*
 * Holds the result of MinecraftVersionSupport: a single version or a min-max range, plus its
 * source. empty() uses blank strings, and isEmpty checks only displayVersion.
 */
package dev.ua.leavepulse.verified.version;

/** A Minecraft version or range; displayVersion is "1.20.4" or "1.20.4-1.21.1". */
public record MinecraftVersionInfo(String displayVersion, String minVersion, String maxVersion, String source) {
    public static MinecraftVersionInfo empty() {
        return new MinecraftVersionInfo("", "", "", "");
    }

    public boolean isEmpty() {
        return displayVersion == null || displayVersion.isBlank();
    }
}
