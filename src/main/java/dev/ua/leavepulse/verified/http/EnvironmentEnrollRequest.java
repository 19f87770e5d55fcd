/*
 * Request body for enrolling an environment key. Jackson writes public fields under their own
 * names, so these snake_case names are the wire keys. Next to the key id and public key it sends
 * five enum descriptors.
 */
package dev.ua.leavepulse.verified.http;

import dev.ua.leavepulse.verified.verification.EditionSurface;
import dev.ua.leavepulse.verified.verification.EnvironmentKind;
import dev.ua.leavepulse.verified.verification.IdentityMode;
import dev.ua.leavepulse.verified.verification.ServerRole;
import dev.ua.leavepulse.verified.verification.TopologyFamily;

/** Enrolls this environment's Ed25519 public key (base64 X.509) under key_id. */
public final class EnvironmentEnrollRequest {
    public String key_id;
    public String public_key;
    public EnvironmentKind environment_kind;
    public ServerRole server_role;
    public TopologyFamily topology_family;
    public EditionSurface edition_surface;
    public IdentityMode identity_mode;
}
