// Stand-in for the Hytale server: a handle to one entity of a Store.
package com.hypixel.hytale.component;

public class Ref<ECS> {
    boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
