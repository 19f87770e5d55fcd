// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.platform.Platform;

import java.io.IOException;
import java.net.URI;
import java.net.http.*;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

/** JSON over java.net.http. Typed calls fail with IOException("HTTP <code>: <body>") on a non-2xx status. */
public final class MagicHttpClient implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final String baseUrl;
    private final Map<String, String> headers;
    private volatile boolean closed;

    private MagicHttpClient(Builder builder) {
        baseUrl = builder.baseUrl;
        headers = Map.copyOf(builder.headers);
    }

    public static Builder builder(Platform platform, ConfigManager configManager) { return new Builder(); }

    public static final class Builder {
        private String baseUrl = "";
        private final Map<String, String> headers = new LinkedHashMap<>();

        private Builder() { }

        public Builder baseUrl(String url) { baseUrl = url == null ? "" : url; return this; }
        public Builder header(String name, String value) { headers.put(name, value); return this; }
        public MagicHttpClient build() { return new MagicHttpClient(this); }
    }

    public <T> CompletableFuture<T> getJsonAsync(String path, Class<T> type) {
        return send(path, null, BodyHandlers.ofString()).thenApply(r -> parse(checked(r, r.body()), type));
    }

    /** Any status. */
    public CompletableFuture<HttpResponse<String>> postJsonAsync(String path, Object body) {
        try {
            return send(path, MAPPER.writeValueAsString(body), BodyHandlers.ofString());
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public <T> CompletableFuture<T> postJsonAsync(String path, Object body, Class<T> type) {
        return postJsonAsync(path, body).thenApply(r -> parse(checked(r, r.body()), type));
    }

    public CompletableFuture<byte[]> getBytesAsync(String path) {
        return send(path, null, BodyHandlers.ofByteArray())
            .thenApply(r -> checked(r, new String(r.body(), StandardCharsets.UTF_8)));
    }

    /** Later calls fail with IOException("closed"). */
    @Override
    public void close() { closed = true; }

    /** GET, or a JSON POST when json is set; an absolute http(s) path is used as is, else baseUrl + path. */
    private <B> CompletableFuture<HttpResponse<B>> send(String path, String json, BodyHandler<B> handler) {
        if (closed) {
            return CompletableFuture.failedFuture(new IOException("closed"));
        }
        try {
            var request = HttpRequest.newBuilder(URI.create(path.matches("(?i)https?://.*") ? path : baseUrl + path))
                .timeout(Duration.ofSeconds(10));
            headers.forEach(request::header);
            if (json != null) {
                request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
            }
            return client.sendAsync(request.build(), handler);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static <B> B checked(HttpResponse<B> response, String text) {
        if (response.statusCode() / 100 != 2) {
            throw new CompletionException(new IOException("HTTP " + response.statusCode() + ": " + text));
        }
        return response.body();
    }

    private static <T> T parse(String body, Class<T> type) {
        try {
            return body.isBlank() ? null : MAPPER.readValue(body, type);
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }
}
