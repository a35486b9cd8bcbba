// Stand-in for the Hytale server: a Query; the empty one matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<ECS> implements Query<ECS> {
    public static <ECS> Archetype<ECS> empty() {
        return new Archetype<>();
    }
}
