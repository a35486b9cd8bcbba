// Stand-in for the Hytale server: the systems every Store of one kind calls, and its built-in component types.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.RefChangeSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentRegistry<ECS> {
    private final List<RefChangeSystem<ECS, ?>> systems = new CopyOnWriteArrayList<>();
    private final ComponentType<ECS, NonSerialized> nonSerialized = new ComponentType<>();

    public void registerSystem(RefChangeSystem<ECS, ?> system) {
        systems.add(system);
    }

    public List<RefChangeSystem<ECS, ?>> getSystems() {
        return systems;
    }

    public ComponentType<ECS, NonSerialized> getNonSerializedComponentType() {
        return nonSerialized;
    }
}
