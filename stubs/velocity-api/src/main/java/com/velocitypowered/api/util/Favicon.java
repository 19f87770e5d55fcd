// Velocity API stand-in (called members only).
package com.velocitypowered.api.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public final class Favicon {
    private final String base64Url;

    public Favicon(String base64Url) { this.base64Url = base64Url; }

    /** Reads a PNG file into a data URL; a file without the PNG signature is rejected. */
    public static Favicon create(Path path) throws IOException {
        byte[] data = Files.readAllBytes(path);
        if (data.length < 8 || data[0] != (byte) 0x89 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G') {
            throw new IOException("not a PNG image: " + path);
        }
        return new Favicon("data:image/png;base64," + Base64.getEncoder().encodeToString(data));
    }
    public String getBase64Url() { return base64Url; }
}
