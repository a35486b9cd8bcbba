// Stand-in for the Hytale server: why an entity leaves its Store.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
