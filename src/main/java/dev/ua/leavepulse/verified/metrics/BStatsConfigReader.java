package dev.ua.leavepulse.verified.metrics;

import dev.ua.theroer.magicutils.libs.jackson.databind.JsonNode;
import dev.ua.theroer.magicutils.libs.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Reads bStats' config.yml (keys enabled, serverUuid). */
public final class BStatsConfigReader {
    private static final YAMLMapper YAML = new YAMLMapper();

    private BStatsConfigReader() {
    }

    /** The first existing file wins; null when none exists or it cannot be read. */
    public static BStatsSnapshot readFromCandidates(List<Path> candidates) {
        for (Path path : candidates) {
            if (!Files.isRegularFile(path)) {
                continue;
            }
            try {
                JsonNode root = YAML.readTree(path.toFile());
                return new BStatsSnapshot(root.path("enabled").asBoolean(true), root.path("serverUuid").asText(""));
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
