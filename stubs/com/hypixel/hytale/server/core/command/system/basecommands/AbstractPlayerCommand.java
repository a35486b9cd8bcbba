// Stand-in for the Hytale server: a command a player runs, with sub-commands by name.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final Map<String, AbstractPlayerCommand> subCommands = new LinkedHashMap<>();

    // The description is not shown by the stand-in.
    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // The stand-in asks no permission of its own for any command.
    protected void requireNoPermission() {
    }

    protected void addSubCommand(AbstractPlayerCommand command) {
        subCommands.put(command.getName(), command);
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** Runs the deepest sub-command that args[from..] names, or this command when no word is left. */
    public void dispatch(String[] args, int from, Store<EntityStore> store, Ref<EntityStore> ref,
                         PlayerRef playerRef, World world) {
        if (from == args.length) {
            execute(new CommandContext(), store, ref, playerRef, world);
            return;
        }
        AbstractPlayerCommand sub = subCommands.get(args[from]);
        if (sub == null) {
            playerRef.sendMessage(Message.raw("Unknown argument '" + args[from] + "' for " + name
                    + ". Sub-commands: " + subCommands.keySet()));
            return;
        }
        sub.dispatch(args, from + 1, store, ref, playerRef, world);
    }
}
