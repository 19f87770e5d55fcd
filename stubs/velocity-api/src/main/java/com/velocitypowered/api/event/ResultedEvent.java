// Velocity API stand-in (called members only).
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {
    R getResult();
    void setResult(R result);

    interface Result { boolean isAllowed(); }

    /** Allowed when it carries no reason. */
    final class ComponentResult implements Result {
        private final Component reason;

        private ComponentResult(Component reason) { this.reason = reason; }
        public static ComponentResult allowed() { return new ComponentResult(null); }
        /**
         * A null reason becomes an empty component here, whereas Velocity rejects null with an
         * exception.
         */
        public static ComponentResult denied(Component reason) { return new ComponentResult(reason == null ? Component.empty() : reason); }
        @Override public boolean isAllowed() { return reason == null; }
        public Optional<Component> getReasonComponent() { return Optional.ofNullable(reason); }
    }
}
