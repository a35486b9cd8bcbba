// Stand-in for the Hytale server: the entities of one world and their components.
// Adding a component calls, at once, every registered system for its type.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.RefChangeSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each Ref to its components; addEntity, and putComponent of a type not yet present, call
 * onComponentAdded on systems registered for that type, while removeEntity calls none and
 * invalidates the Ref.
 */
public class Store<ECS> {
    private final ComponentRegistry<ECS> registry;
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();

    public Store(ComponentRegistry<ECS> registry, ECS externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    public ECS getExternalData() {
        return externalData;
    }

    public List<Ref<ECS>> getRefs() {
        return new ArrayList<>(entities.keySet());
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        if (entities.get(ref).put(type, component) == null) {
            added(ref, type, component);
        }
    }

    public Ref<ECS> addEntity(Map<ComponentType<ECS, ?>, Object> components) {
        Ref<ECS> ref = new Ref<>();
        entities.put(ref, new LinkedHashMap<>(components));
        components.forEach((type, component) -> added(ref, type, component));
        return ref;
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        entities.remove(ref);
        ref.valid = false;
    }

    @SuppressWarnings("unchecked")
    private void added(Ref<ECS> ref, ComponentType<ECS, ?> type, Object component) {
        for (RefChangeSystem<ECS, ?> system : registry.getSystems()) {
            if (system.componentType() == type) {
                ((RefChangeSystem<ECS, Object>) system).onComponentAdded(ref, component, this, new CommandBuffer<>());
            }
        }
    }
}
