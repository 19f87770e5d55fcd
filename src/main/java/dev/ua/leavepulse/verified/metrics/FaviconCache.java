package dev.ua.leavepulse.verified.metrics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/** Serves a PNG file as a data URL, re-reading it only when its modification time changes. */
public final class FaviconCache {
    private final Path file;
    private long modified = Long.MIN_VALUE;
    private String dataUrl = "";

    public FaviconCache(Path file) {
        this.file = file;
    }

    /** The data URL, or "" when the file is missing or unreadable. */
    public synchronized String load() {
        try {
            long current = Files.getLastModifiedTime(file).toMillis();
            if (current != modified) {
                dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file));
                modified = current;
            }
        } catch (IOException e) {
            modified = Long.MIN_VALUE;
            dataUrl = "";
        }
        return dataUrl;
    }
}
