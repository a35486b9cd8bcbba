// Stand-in for the Hytale server: the permission nodes granted to each player.
package com.hypixel.hytale.server.core.permissions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    /** The module made last is the one get() returns. */
    public PermissionsModule() {
        instance = this;
    }

    public static PermissionsModule get() {
        return instance;
    }

    public boolean hasPermission(UUID uuid, String node) {
        return granted.getOrDefault(uuid, Set.of()).contains(node);
    }

    public void grant(UUID uuid, String node) {
        granted.computeIfAbsent(uuid, u -> new HashSet<>()).add(node);
    }

    public void revoke(UUID uuid, String node) {
        granted.getOrDefault(uuid, new HashSet<>()).remove(node);
    }
}
