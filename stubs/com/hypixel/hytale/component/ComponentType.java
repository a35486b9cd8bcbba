// Stand-in for the Hytale server: the key of one kind of component.
package com.hypixel.hytale.component;

public class ComponentType<ECS, T> {
}
