// Stand-in for the Hytale server: marker component of an entity that is not saved.
package com.hypixel.hytale.component;

public class NonSerialized {
    private static final NonSerialized INSTANCE = new NonSerialized();

    public static NonSerialized get() {
        return INSTANCE;
    }
}
