/*
 * Immutable record that Jackson fills from update manifest JSON. The snake_case component names
 * match the JSON keys directly, and unknown keys are ignored instead of failing the read.
 */
package dev.ua.leavepulse.verified.update;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PluginUpdateManifest(
    String version,
    String channel,
    String platform,
    String artifact_id,
    String file_name,
    String sha256,
    String signature,
    String signature_version,
    String download_url,
    List<String> download_urls,
    String modrinth_url
) {
}
