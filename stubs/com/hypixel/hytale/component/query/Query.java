// Stand-in for the Hytale server: which entities a system is meant for.
package com.hypixel.hytale.component.query;

public interface Query<ECS> {
}
