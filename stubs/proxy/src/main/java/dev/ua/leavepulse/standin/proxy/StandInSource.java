// Stand-in command source (the console, and the base of players): records and prints what it is sent.
package dev.ua.leavepulse.standin.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

public class StandInSource implements CommandSource {
    private final String label;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInSource(String label) {
        this.label = label;
    }

    /** Plain text of everything sent here. */
    public List<String> messages() {
        return messages;
    }

    /** Every Audience.sendMessage overload ends here; prints "[label] <- text". */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        String text = StandInProxy.plain(message);
        messages.add(text);
        StandInProxy.out("[" + label + "] <- " + text);
    }
}
