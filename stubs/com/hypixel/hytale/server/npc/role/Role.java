// Stand-in for the Hytale server: an NPC role loaded from an asset pack.
package com.hypixel.hytale.server.npc.role;

public class Role {
    private final int roleIndex;
    private final String name;

    public Role(int roleIndex, String name) {
        this.roleIndex = roleIndex;
        this.name = name;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public String getName() {
        return name;
    }
}
