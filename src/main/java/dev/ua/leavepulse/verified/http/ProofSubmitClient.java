/*
 * Posts a signed proof request as JSON to the proof submission path and maps the asynchronous HTTP
 * reply to a ProofSubmitResponse. Status codes 200 through 299 are parsed into the response type
 * with unknown properties ignored; anything else fails the future with error text pulled from the
 * body or, failing that, a message with the status code. A client built with null reports
 * isEnabled false and rejects every submit.
 */
package dev.ua.leavepulse.verified.http;

import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.libs.jackson.databind.DeserializationFeature;
import dev.ua.theroer.magicutils.libs.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public final class ProofSubmitClient {
    private static final String SUBMIT_PATH = "/servers/plugin/verification/proof/submit";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final MagicHttpClient client;

    public ProofSubmitClient(MagicHttpClient client) {
        this.client = client;
    }

    public boolean isEnabled() {
        return client != null;
    }

    public CompletableFuture<ProofSubmitResponse> submit(ProofSubmitRequest request) {
        if (client == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Server client not configured"));
        }
        return client.postJsonAsync(SUBMIT_PATH, request).thenApply(this::parseResponse);
    }

    private ProofSubmitResponse parseResponse(HttpResponse<String> response) {
        int status = response.statusCode();
        String body = response.body();
        // E.g. a 401 with body {"error":{"message":"bad signature"}} fails with "bad signature"; a
        // 500 with an empty body fails with "Proof submission failed (HTTP 500)".
        if (status < 200 || status >= 300) {
            String detail = extractDetail(body);
            if (detail != null && !detail.isBlank()) {
                throw new IllegalStateException(detail);
            }
            throw new IllegalStateException("Proof submission failed (HTTP " + status + ")");
        }
        try {
            return MAPPER.readValue(body, ProofSubmitResponse.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to parse proof response", e);
        }
    }

    /**
     * The first textual match wins among details.detail, title, detail and error.message, so a
     * body carrying both title and detail reports the title.
     */
    private static String extractDetail(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            var node = MAPPER.readTree(body);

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
