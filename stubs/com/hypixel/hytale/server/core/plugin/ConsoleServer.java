// Stand-in for the Hytale server: its console start. It loads the plug-in that manifest.json names, with the
// roles of its asset pack, puts one player into world "default" and runs console lines (see README.md).
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.joml.Vector3d;

/**
 * The constructor reads manifest.json from the class path; when IncludesAssetPack is true, role
 * names come from the .json files in Server/NPC/Roles beside it, sorted, so a role's index is its
 * place in that sorted list. It then makes new NPCPlugin and PermissionsModule singletons, clears
 * systems left in the shared EntityStore.REGISTRY, builds the Main class, calls setup, and enters
 * world default at 0 64 0. World and tp replace the player's entity with a new one of the same
 * UUID and zero pitch and roll. After each line every world's queued tasks run; main prints a
 * RuntimeException and reads on.
 */
public class ConsoleServer {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final PlayerRef player;
    private final Map<String, World> worlds = new HashMap<>();
    private World world;
    private Ref<EntityStore> playerEntity;

    /** Boots the host in workDir: the plug-in's data directory is mods/Group_Name there. */
    public ConsoleServer(Path workDir, PrintStream out) throws Exception {
        this.out = out;
        this.player = new PlayerRef(UUID.randomUUID(), out);
        URI manifestUri = ConsoleServer.class.getClassLoader().getResource("manifest.json").toURI();
        JsonObject manifest;
        try (Reader reader = new InputStreamReader(manifestUri.toURL().openStream(), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        List<String> roles = List.of();
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) {
            if ("jar".equals(manifestUri.getScheme())) {
                FileSystems.newFileSystem(manifestUri, Map.of());
            }
            try (Stream<Path> files = Files.list(Path.of(manifestUri).resolveSibling("Server/NPC/Roles"))) {
                roles = files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json"))
                        .map(name -> name.substring(0, name.length() - ".json".length())).sorted().toList();
            }
        }
        new NPCPlugin(roles);
        new PermissionsModule();
        EntityStore.REGISTRY.getSystems().clear();
        Path dataDirectory = workDir.resolve("mods")
                .resolve(manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
        plugin = Class.forName(manifest.get("Main").getAsString()).asSubclass(JavaPlugin.class)
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        enter("default", new Vector3d(0, 64, 0), 0);
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(Path.of(""), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
    }

    /** Runs one console line, then the queued tasks of every world. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        Store<EntityStore> store = world.getStore();
        TransformComponent at = store.getComponent(playerEntity, TransformComponent.getComponentType());
        switch (words[0]) {
            case "" -> { }
            case "op" -> PermissionsModule.get().grant(player.getUuid(), "*");
            case "deop" -> PermissionsModule.get().revoke(player.getUuid(), "*");
            case "world" -> enter(words[1], at.getPosition(), at.getRotation().yaw());
            case "tp" -> enter(world.getName(), new Vector3d(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3])), Float.parseFloat(words[4]));
            case "spawn" -> {
                int roleIndex = NPCPlugin.get().getIndex(words[1]);
                if (roleIndex < 0) {
                    out.println("Unknown role: " + words[1]);
                } else {
                    NPCPlugin.get().spawnEntity(store, roleIndex, at.getPosition(), at.getRotation(), null, null);
                }
            }
            case "list" -> list(store);
            default -> {
                AbstractPlayerCommand command = words[0].startsWith("/")
                        ? plugin.getCommandRegistry().getCommand(words[0].substring(1)) : null;
                if (command == null) {
                    out.println("Unknown: " + words[0] + " (try /COMMAND, op, deop, world, tp, spawn, list)");
                } else {
                    command.dispatch(words, 1, store, playerEntity, player, world);
                }
            }
        }
        worlds.values().forEach(World::runTasks);
    }

    private void enter(String worldName, Vector3d position, float yaw) {
        if (playerEntity != null) {
            world.getStore().removeEntity(playerEntity, RemoveReason.REMOVE);
        }
        world = worlds.computeIfAbsent(worldName, World::new);
        playerEntity = world.getStore().addEntity(Map.<ComponentType<EntityStore, ?>, Object>of(
                UUIDComponent.getComponentType(), new UUIDComponent(player.getUuid()),
                TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f(0, yaw, 0))));
    }

    private void list(Store<EntityStore> store) {
        for (Ref<EntityStore> ref : store.getRefs()) {
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            if (npc != null) {
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                Vector3d p = transform.getPosition();
                boolean notSaved = store.getComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType()) != null;
                out.printf(Locale.ROOT, "%s %.2f %.2f %.2f yaw %.1f%s%n", npc.getRole().getName(), p.x, p.y, p.z,
                        transform.getRotation().yaw(), notSaved ? " not saved" : "");
            }
        }
    }
}
