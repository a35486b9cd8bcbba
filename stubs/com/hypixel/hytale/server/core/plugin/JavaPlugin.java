// Stand-in for the Hytale server: the base class of a plug-in.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected abstract void setup();

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    /** A system registered here serves the stores of every world. */
    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return EntityStore.REGISTRY;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
