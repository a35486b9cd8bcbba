// Stand-in for the Hytale server: a named world with its entity store and its queue of world-thread tasks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

public class World {
    private final String name;
    private final Store<EntityStore> store = new Store<>(EntityStore.REGISTRY, new EntityStore(this));
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, and those they queue, in order. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        for (Ref<EntityStore> ref : store.getRefs()) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) {
                return ref;
            }
        }
        return null;
    }
}
