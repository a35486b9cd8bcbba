// Stand-in for the Hytale server: the world a Store of entities belongs to.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();
    private final World world;

    public EntityStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
