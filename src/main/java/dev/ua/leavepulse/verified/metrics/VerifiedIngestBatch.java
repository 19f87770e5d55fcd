/*
 * Wraps a list of VerifiedIngestPoint values as the JSON object {"items": [...]}.
 */
package dev.ua.leavepulse.verified.metrics;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonProperty;

import java.util.List;

public record VerifiedIngestBatch(
        @JsonProperty("items") List<VerifiedIngestPoint> items
) {
    @JsonProperty("items")
    public List<VerifiedIngestPoint> items() {
        return items;
    }
}
