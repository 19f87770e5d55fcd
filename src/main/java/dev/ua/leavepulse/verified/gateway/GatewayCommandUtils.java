/*
 * Saves a download to disk: the client fetches the URL's bytes asynchronously, then the parent
 * folders are created and the bytes written to the target.
 */
package dev.ua.leavepulse.verified.gateway;

import dev.ua.theroer.magicutils.http.MagicHttpClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public final class GatewayCommandUtils {
    private GatewayCommandUtils() {
    }

    // Downloads url through the client into target (parent folders created); completes with target.
    public static CompletableFuture<Path> downloadToFile(MagicHttpClient client, String url, Path target) {
        return client.getBytesAsync(url).thenApply(bytes -> {
            try {
                // toAbsolutePath lets a bare name like "icon.png" still get the working directory
                // as its parent.
                Path parent = target.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // With default options, Files.write creates the file or truncates an existing one,
                // and returns target.
                return Files.write(target, bytes);
            } catch (IOException e) {
                // The lambda cannot throw a checked exception; the future then fails with this
                // wrapped IOException.
                throw new UncheckedIOException(e);
            }
        });
    }
}
