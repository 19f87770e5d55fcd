package dev.ua.leavepulse.verified.identity;

import dev.ua.leavepulse.verified.verification.IdentityNamespace;
import dev.ua.leavepulse.verified.verification.IdentityProvider;
import dev.ua.leavepulse.verified.verification.IdentityTrack;
import dev.ua.leavepulse.verified.verification.NameDecorationMode;

/** How a player's identity was observed on this platform; copied into a proof envelope. */
public record IdentityObservation(IdentityProvider identityProvider, IdentityNamespace identityNamespace,
                                  IdentityTrack identityTrack, String rawObservedName, String logicalPlayerName,
                                  NameDecorationMode nameDecorationMode) {
}
