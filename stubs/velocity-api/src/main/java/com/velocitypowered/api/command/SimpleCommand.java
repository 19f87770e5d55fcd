// Velocity API stand-in (called members only).
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();
        String alias();
        String[] arguments();
    }
}
