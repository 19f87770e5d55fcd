// Velocity API stand-in (called members only).
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.ResultedEvent;

/** The command line is given without its leading '/'. */
public final class CommandExecuteEvent implements ResultedEvent<CommandExecuteEvent.CommandResult> {
    private final CommandSource source;
    private final String command;
    private CommandResult result = CommandResult.allowed();

    public CommandExecuteEvent(CommandSource source, String command) {
        this.source = source;
        this.command = command;
    }
    public CommandSource getCommandSource() { return source; }
    public String getCommand() { return command; }
    @Override public CommandResult getResult() { return result; }
    @Override public void setResult(CommandResult result) { this.result = result; }

    /**
     * Only allowed and denied exist here. Velocity's result can also forward the command or
     * replace its text.
     */
    public record CommandResult(boolean isAllowed) implements ResultedEvent.Result {
        public static CommandResult allowed() { return new CommandResult(true); }
        public static CommandResult denied() { return new CommandResult(false); }
    }
}
