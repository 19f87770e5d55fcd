package dev.ua.leavepulse.verified.version;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds Minecraft versions in free text and aggregates them. */
public final class MinecraftVersionSupport {
    // "1.x" or "1.x.y" not glued to other digits or dots on the left, e.g. not inside "21.0.1".
    private static final Pattern VERSION = Pattern.compile("(?<![\\d.])1\\.\\d{1,2}(?:\\.\\d{1,2})?(?!\\d)");
    private static final Comparator<String> NUMERIC = Comparator.comparing(
        (String v) -> Arrays.stream(v.split("\\.")).mapToInt(Integer::parseInt).toArray(), Arrays::compare);

    private MinecraftVersionSupport() {
    }

    /** The first version in text such as "Paper 1.20.4" or "git-Paper-496 (MC: 1.20.4)"; empty when none. */
    public static MinecraftVersionInfo parseLoose(String text, String source) {
        Matcher matcher = VERSION.matcher(text == null ? "" : text);
        if (!matcher.find()) {
            return MinecraftVersionInfo.empty();
        }
        return new MinecraftVersionInfo(matcher.group(), matcher.group(), matcher.group(), source);
    }

    /** Lowest and highest parseable version; display is the single version or "min-max". */
    public static MinecraftVersionInfo aggregate(List<String> texts, String source) {
        List<String> versions = (texts == null ? List.<String>of() : texts).stream()
            .map(text -> parseLoose(text, source))
            .filter(info -> !info.isEmpty())
            .map(MinecraftVersionInfo::displayVersion)
            .toList();
        if (versions.isEmpty()) {
            return MinecraftVersionInfo.empty();
        }
        String min = versions.stream().min(NUMERIC).orElseThrow();
        String max = versions.stream().max(NUMERIC).orElseThrow();
        return new MinecraftVersionInfo(min.equals(max) ? min : min + "-" + max, min, max, source);
    }
}
