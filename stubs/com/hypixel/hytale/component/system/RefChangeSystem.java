// Stand-in for the Hytale server: a system told when a component of its type changes on an entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class RefChangeSystem<ECS, T> {
    public abstract ComponentType<ECS, T> componentType();

    public abstract Query<ECS> getQuery();

    public abstract void onComponentAdded(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentSet(Ref<ECS> ref, T oldComponent, T newComponent, Store<ECS> store,
                                        CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentRemoved(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
}
