// Stand-in for the Hytale server: the NPC roles of the loaded asset packs, and NPC spawning.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;

public class NPCPlugin {
    private static NPCPlugin instance;
    private final List<String> roleNames;

    /** The plug-in made last is the one get() returns; a role's index is its place in roleNames. */
    public NPCPlugin(List<String> roleNames) {
        this.roleNames = List.copyOf(roleNames);
        instance = this;
    }

    public static NPCPlugin get() {
        return instance;
    }

    public int getIndex(String roleName) {
        return roleNames.indexOf(roleName);
    }

    /** Adds an NPC with all its components at once; the last two arguments are not used by the stand-in. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Object unused1, Object unused2) {
        NPCEntity npc = new NPCEntity(new Role(roleIndex, roleNames.get(roleIndex)));
        Map<ComponentType<EntityStore, ?>, Object> components = new LinkedHashMap<>();
        components.put(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation));
        components.put(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        components.put(NPCEntity.getComponentType(), npc);
        return Pair.of(store.addEntity(components), npc);
    }
}
