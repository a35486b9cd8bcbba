// Stand-in for the Hytale server: the lasting id of an entity.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * One shared ComponentType key; each instance holds a fixed UUID.
 */
public class UUIDComponent {
    private static final ComponentType<EntityStore, UUIDComponent> TYPE = new ComponentType<>();
    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }
}
