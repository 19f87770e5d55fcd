// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageParser {
    private MessageParser() { }

    /** MiniMessage when the text has '<', else legacy '&' codes; null gives an empty component. */
    public static Component parseSmart(String text) {
        if (text == null) {
            return Component.empty();
        }
        return text.indexOf('<') >= 0 ? MiniMessage.miniMessage().deserialize(text)
            : LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
}
