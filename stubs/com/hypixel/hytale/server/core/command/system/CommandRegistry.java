// Stand-in for the Hytale server: a plug-in's commands by name.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Same-named commands replace earlier ones; unknown names give null.
 */
public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new LinkedHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) {
        commands.put(command.getName(), command);
    }

    public AbstractPlayerCommand getCommand(String name) {
        return commands.get(name);
    }
}
