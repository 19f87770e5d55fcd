package dev.ua.leavepulse.verified.gateway;

import dev.ua.theroer.magicutils.libs.jackson.annotation.JsonInclude;

import java.util.Map;

/** Result posted back for a gateway command: {ok, data} or {ok, error}. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GatewayCommandResult(boolean ok, Map<String, Object> data, String error) {
    public static GatewayCommandResult ok(Map<String, Object> data) {
        return new GatewayCommandResult(true, data, null);
    }

    public static GatewayCommandResult error(String error) {
        return new GatewayCommandResult(false, null, error);
    }
}
