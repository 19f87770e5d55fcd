/*
 * Holds the accepted count from an ingest reply, read from the JSON key accepted.
 */
package dev.ua.leavepulse.verified.metrics;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonProperty;

public record VerifiedIngestResponse(
        @JsonProperty("accepted") int accepted
) {
    @JsonProperty("accepted")
    public int accepted() {
        return accepted;
    }
}
