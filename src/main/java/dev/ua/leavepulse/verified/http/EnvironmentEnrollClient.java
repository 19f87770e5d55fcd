/*
 * Sends an enrollment request as JSON to a fixed path on the configured HTTP client and turns the
 * asynchronous reply into an EnvironmentEnrollResponse. A 2xx status is parsed with unknown
 * properties ignored; any other status fails the future with a message taken from the error body
 * when one is found, or a generic message carrying the status code. A null client disables the
 * class.
 */
package dev.ua.leavepulse.verified.http;

import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.libs.jackson.databind.DeserializationFeature;
import dev.ua.theroer.magicutils.libs.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public final class EnvironmentEnrollClient {
    private static final String ENROLL_PATH = "/servers/plugin/verification/enroll";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final MagicHttpClient client;

    public EnvironmentEnrollClient(MagicHttpClient client) {
        this.client = client;
    }

    public boolean isEnabled() {
        return client != null;
    }

    public CompletableFuture<EnvironmentEnrollResponse> enroll(EnvironmentEnrollRequest request) {
        if (client == null) {
            // With no client the failure travels through the returned future instead of being
            // thrown, so callers handle both cases the same way.
            return CompletableFuture.failedFuture(new IllegalStateException("Server client not configured"));
        }
        return client.postJsonAsync(ENROLL_PATH, request).thenApply(this::parseResponse);
    }

    private EnvironmentEnrollResponse parseResponse(HttpResponse<String> response) {
        int status = response.statusCode();
        String body = response.body();
        if (status < 200 || status >= 300) {
            String detail = extractDetail(body);
            if (detail != null && !detail.isBlank()) {
                // Because this runs inside thenApply, callers see this exception wrapped in a
                // CompletionException.
                throw new IllegalStateException(detail);
            }
            throw new IllegalStateException("Enrollment failed (HTTP " + status + ")");
        }
        try {
            return MAPPER.readValue(body, EnvironmentEnrollResponse.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to parse enrollment response", e);
        }
    }

    /**
     * Checks four JSON shapes in a fixed order and returns the first textual match:
     * details.detail, then title, then top-level detail, then error.message. For
     * {"title":"Conflict","detail":"Key exists"} the result is "Conflict", because title is
     * checked before detail.
     */
    private static String extractDetail(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            var node = MAPPER.readTree(body);

            // Nested shape: { details: { detail: "..." } }
            var details = node.get("details");
            if (details != null && details.isObject()) {
                var nested = details.get("detail");
                if (nested != null && nested.isTextual()) {
                    return nested.asText();
                }
            }

            var title = node.get("title");
            if (title != null && title.isTextual()) {
                return title.asText();
            }

            var detail = node.get("detail");
            if (detail != null && detail.isTextual()) {
                return detail.asText();
            }

            var error = node.get("error");
            if (error != null && error.isObject()) {
                var message = error.get("message");
                if (message != null && message.isTextual()) {
                    return message.asText();
                }
            }
            return null;
        } catch (Exception ignored) {
        }
        return null;
    }
}
