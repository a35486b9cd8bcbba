package de.fenmenex.livingdeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * FenmenexLivingDeco — possessed decorations.
 *
 * Every freshly added deco NPC is checked against config.json: outside the
 * whitelisted worlds (or with all spawn switches off) it is removed; an NPC whose
 * role is switched on stays; an NPC whose role is switched off is replaced by one
 * randomly chosen enabled role at the same spot.
 *
 * Preview spawns via /gscare bypass this filter (manualSpawnBudget).
 */
public class FenmenexLivingDeco extends JavaPlugin {

    private static final String ROLE_SCARECROW = "FenmenexScarecrow";
    private static final String ROLE_DUMMY = "FenmenexDummy";
    private static final String ROLE_SNOWMAN = "FenmenexSnowman";
    private static final String ROLE_PLUSH = "FenmenexPlush";
    private static final String ROLE_TROPHY = "FenmenexTrophy";

    /**
     * Arrays are scanned hostile first, then friendly. That order is the order of enabledRoles()
     * and of the reload message.
     */
    private static final String[] HOSTILE_ROLES = {
            ROLE_SCARECROW, ROLE_DUMMY, ROLE_SNOWMAN, ROLE_PLUSH, ROLE_TROPHY
    };

    /**
     * Each name is the hostile name plus "Friendly". Keys in config.spawns must match these
     * strings exactly.
     */
    private static final String[] FRIENDLY_ROLES = {
            "FenmenexScarecrowFriendly", "FenmenexDummyFriendly", "FenmenexSnowmanFriendly",
            "FenmenexPlushFriendly", "FenmenexTrophyFriendly"
    };

    // Manual /gscare preview spawns (cleared via /gscare clear)
    private final List<UUID> spawned = Collections.synchronizedList(new ArrayList<>());

    /**
     * HTML escaping is off, so the written config.json stays readable text.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // Replaced as a whole on reload.
    private volatile ScareConfig config = new ScareConfig();

    // >0 while a /gscare spawn is in flight on this world thread — the engine-spawn
    // callback then leaves the fresh NPC alone (one budget unit per spawn)
    private final ThreadLocal<AtomicInteger> manualSpawnBudget = ThreadLocal.withInitial(AtomicInteger::new);

    // Random pick of the replacement role.
    private final Random rng = new Random();

    // roleIndex -> role name, built lazily from the NPCPlugin's indices and
    // cached once at least one role was found.
    private volatile Map<Integer, String> roleIndexToName = null;

    /**
     * Contents of config.json: the worlds where deco NPCs may spawn naturally and
     * one spawn switch per role.
     */
    public static class ScareConfig {
        /**
         * Written into config.json as an explanation for admins. The code never reads it.
         */
        String _info = "FenmenexLivingDeco natural spawning. "
                + "worldWhitelist: NPCs spawn naturally ONLY in the worlds listed here - add your own world names "
                + "(the example names 'shadowrealm' and 'crystal_caves' are harmless placeholders, replace or remove them). "
                + "spawns: one switch per NPC; the total spawn rate is fixed (about half the FenmenexSaurians rate) and always "
                + "spreads across all NPCs set to true - disabling some makes the rest more common, not rarer. "
                + "All false = no natural spawns. /gscare spawns ignore all of this. "
                + "/gscare reload reloads this file without a restart.";
        /**
         * The same default list is restored in loadConfig when the key is null.
         */
        List<String> worldWhitelist = new ArrayList<>(List.of("default", "shadowrealm", "crystal_caves"));
        Map<String, Boolean> spawns = new LinkedHashMap<>();
    }

    public FenmenexLivingDeco(@Nonnull final JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        loadConfig();
        getEntityStoreRegistry().registerSystem(new ScareSpawnFilter());
        getCommandRegistry().registerCommand(new ScarecrowCommand(this));
    }

    /** Load config.json, filling any missing keys with their defaults (friendly
     *  variants on, hostile ones off), apply it and write the result back. If the
     *  file cannot be read or parsed, the config in force stays (at start one
     *  without spawn switches), the file is left untouched and the error is
     *  returned; else null. */
    Exception loadConfig() {
        Path dir = this.getDataDirectory();
        Path configFile = dir.resolve("config.json");

        ScareConfig cfg = new ScareConfig();

        try {
            if (Files.exists(configFile)) {
                // Gson returns null for an empty file, which is handled below.
                cfg = gson.fromJson(Files.readString(configFile), ScareConfig.class);
                if (cfg == null) {
                    cfg = new ScareConfig();
                }
            }

            // Fill defaults for any keys missing from the file.
            if (cfg.worldWhitelist == null) { cfg.worldWhitelist = new ArrayList<>(List.of("default", "shadowrealm", "crystal_caves")); }
            // The switch map is created empty here so the putIfAbsent loops below can fill it.
            if (cfg.spawns == null) { cfg.spawns = new LinkedHashMap<>(); }
            // putIfAbsent keeps every switch already in the file and only adds missing ones.
            for (String r : FRIENDLY_ROLES) cfg.spawns.putIfAbsent(r, true);
            for (String r : HOSTILE_ROLES)  cfg.spawns.putIfAbsent(r, false);
            this.config = cfg;

            Files.createDirectories(dir);
            // Atomic write: temp file in the same directory, then move over the
            // original, so a crash mid-write never leaves a half-written config.
            Path tmp = configFile.resolveSibling(configFile.getFileName() + ".tmp");
            Files.writeString(tmp, gson.toJson(cfg));
            // If the file system refuses ATOMIC_MOVE, the exception is swallowed. The file is then
            // not rewritten, but the loaded values are already applied above.
            Files.move(tmp, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Only a read or parse error comes before the config was applied.
            if (this.config != cfg) {
                return e;
            }
        }
        return null;
    }

    /** roleIndex -> name lookup built from the NPCPlugin's runtime indices, covering
     *  BOTH the hostile and the friendly variants. Built again on each call until
     *  at least one role is found; after that the map is cached. */
    private Map<Integer, String> roleMap() {
        Map<Integer, String> map = this.roleIndexToName;
        if (map == null) {
            // ConcurrentHashMap: a second thread could rebuild meanwhile (benign —
            // puts are idempotent).
            map = new ConcurrentHashMap<>();
            NPCPlugin np = NPCPlugin.get();
            for (String[] group : new String[][]{HOSTILE_ROLES, FRIENDLY_ROLES}) {
                for (String role : group) {
                    int idx = np.getIndex(role);
                    // A negative index means the role is not registered.
                    if (idx >= 0) {
                        map.put(idx, role);
                    }
                }
            }
            // An empty map usually means the NPCPlugin has not registered the roles yet, so
            // nothing is cached and the next call tries again. Once cached, roles registered later
            // are never added.
            if (!map.isEmpty()) {
                this.roleIndexToName = map;
            }
        }
        return map;
    }

    /** Roles whose switch in config.spawns is set to true. */
    private List<String> enabledRoles() {
        List<String> out = new ArrayList<>();
        Map<String, Boolean> sp = this.config.spawns;
        for (String[] group : new String[][]{HOSTILE_ROLES, FRIENDLY_ROLES}) {
            for (String role : group) {
                // A missing or null switch counts as off.
                if (Boolean.TRUE.equals(sp.get(role))) {
                    out.add(role);
                }
            }
        }
        return out;
    }

    /**
     * Catches every fresh NPCEntity with one of the deco roles and applies the
     * per-world policy:
     *
     *   - manual /gscare spawn            -> left untouched
     *   - world not whitelisted or all
     *     spawn switches off              -> removed
     *   - role switched on                -> stays, tagged NonSerialized
     *   - role switched off               -> removed and replaced by one randomly
     *                                        chosen enabled role at the same spot
     */
    public class ScareSpawnFilter extends RefChangeSystem<EntityStore, NPCEntity> {

        @Override
        public ComponentType<EntityStore, NPCEntity> componentType() {
            return NPCEntity.getComponentType();
        }

        @Override
        public Query<EntityStore> getQuery() {
            // Which changes reach this system is decided by componentType(), here the NPCEntity
            // component.
            return Archetype.empty();
        }

        @Override
        public void onComponentAdded(@Nonnull final Ref<EntityStore> ref, @Nonnull final NPCEntity component,
                                     @Nonnull final Store<EntityStore> store,
                                     @Nonnull final CommandBuffer<EntityStore> commandBuffer) {
            try {
                Role role = component.getRole();
                if (role == null) {
                    return;
                }
                // Any NPC whose role index is not in the map is some other NPC and is ignored.
                String roleName = roleMap().get(role.getRoleIndex());
                if (roleName == null) {
                    return; // not one of the deco roles
                }

                World world = store.getExternalData().getWorld();
                if (world == null) {
                    return;
                }

                // A /gscare spawn is in flight: leave the fresh NPC alone and
                // consume one budget unit.
                if (manualSpawnBudget.get().get() > 0 && manualSpawnBudget.get().decrementAndGet() >= 0) {
                    return;
                }

                // Both decisions use the config as it is when the NPC is added. A reload before
                // the world task runs does not change them.
                boolean worldOk = FenmenexLivingDeco.this.config.worldWhitelist.contains(world.getName());
                boolean roleOn = Boolean.TRUE.equals(FenmenexLivingDeco.this.config.spawns.get(roleName));

                // Roles that may replace a disabled one.
                List<String> enabled = enabledRoles();

                // Position, yaw and UUID are captured now for use on the world thread.
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                // The position is copied so the value cannot change before the task runs.
                final Vector3d respawnPos = transform != null ? new Vector3d(transform.getPosition()) : null;
                final float respawnYaw = transform != null ? transform.getRotation().yaw() : 0f;
                UUIDComponent uuidComponent = store.getComponent(ref, UUIDComponent.getComponentType());
                // Without a UUID the world task returns at once, so such an NPC is neither removed
                // nor replaced.
                final UUID engineUuid = uuidComponent != null ? uuidComponent.getUuid() : null;

                // Entity changes run on the world thread; the NPC is looked up
                // again by UUID there.
                world.execute(() -> {
                    try {
                        Ref<EntityStore> engineRef = engineUuid != null ? world.getEntityRef(engineUuid) : null;
                        // The NPC may already be gone by the time the task runs. In that case
                        // nothing is removed and no replacement is spawned.
                        if (engineRef == null || !engineRef.isValid()) {
                            return;
                        }

                        // This check comes before roleOn, so an enabled role in a world that is
                        // not whitelisted is still removed.
                        if (!worldOk || enabled.isEmpty()) {
                            // World not whitelisted or all roles switched off.
                            store.removeEntity(engineRef, RemoveReason.REMOVE);
                            return;
                        }
                        if (roleOn) {
                            // Enabled role: keep it, but never persist it.
                            store.putComponent(engineRef,
                                    EntityStore.REGISTRY.getNonSerializedComponentType(), NonSerialized.get());
                            return;
                        }

                        // Disabled role: remove it and spawn one random enabled
                        // role in its place.
                        store.removeEntity(engineRef, RemoveReason.REMOVE);

                        // Without a captured position the disabled NPC is still removed, but
                        // nothing replaces it.
                        if (respawnPos == null) {
                            return;
                        }

                        // nextInt needs a size above zero; the enabled.isEmpty() check above
                        // guarantees that here. Example: with two enabled roles, each is picked
                        // with probability 1/2.
                        String respawnRole = enabled.get(rng.nextInt(enabled.size()));
                        int respawnIndex = NPCPlugin.get().getIndex(respawnRole);
                        if (respawnIndex < 0) {
                            return;
                        }
                        // The replacement goes through onComponentAdded again. Its role is
                        // enabled, so it is kept rather than replaced, and replacements do not
                        // chain.
                        Pair<Ref<EntityStore>, NPCEntity> result = NPCPlugin.get()
                                .spawnEntity(store, respawnIndex, respawnPos,
                                        new Rotation3f(0, respawnYaw, 0), null, null);
                        if (result != null) {
                            store.putComponent(result.first(),
                                    EntityStore.REGISTRY.getNonSerializedComponentType(), NonSerialized.get());
                        }
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onComponentSet(@Nonnull final Ref<EntityStore> ref, @Nonnull final NPCEntity oldComponent,
                                   @Nonnull final NPCEntity newComponent,
                                   @Nonnull final Store<EntityStore> store,
                                   @Nonnull final CommandBuffer<EntityStore> commandBuffer) {
        }

        @Override
        public void onComponentRemoved(@Nonnull final Ref<EntityStore> ref, @Nonnull final NPCEntity component,
                                       @Nonnull final Store<EntityStore> store,
                                       @Nonnull final CommandBuffer<EntityStore> commandBuffer) {
        }
    }

    private boolean requireOp(PlayerRef playerRef) {
        try {
            // Only holders of the "*" permission pass. A failing permission lookup counts as not
            // permitted and gets the same message.
            if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        playerRef.sendMessage(Message.raw("This command is for admins (OP) only."));
        return false;
    }

    private void spawnPreview(Store<EntityStore> store, Ref<EntityStore> ref,
                              PlayerRef playerRef, World world, String role, String label) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d pos = new Vector3d(transform.getPosition());
        // Yaw is in degrees. Forward is (-sin, -cos), so with yaw 0 the player looks toward -z.
        double yawRad = Math.toRadians(transform.getRotation().yaw());
        double dx = -Math.sin(yawRad);
        double dz = -Math.cos(yawRad);
        // 3.5 blocks straight ahead, at the player's height.
        Vector3d spawnPos = new Vector3d(pos.x() + dx * 3.5, pos.y(), pos.z() + dz * 3.5);
        // This is atan2(dx, dz): the yaw that turns the NPC back toward the player. Example:
        // player yaw 0 puts the NPC at z - 3.5 with faceYaw -180, facing +z toward the player.
        float faceYaw = (float) Math.toDegrees(Math.atan2(-(pos.x() - spawnPos.x()), -(pos.z() - spawnPos.z())));

        world.execute(() -> {
            try {
                NPCPlugin np = NPCPlugin.get();
                int roleIndex = np.getIndex(role);
                if (roleIndex < 0) {
                    playerRef.sendMessage(Message.raw("Role missing: " + role));
                    return;
                }
                // Budget before the spawn — the ECS callback runs synchronously inside
                // spawnEntity() on this world thread and must see it already set (otherwise
                // it could remove the preview). A unit the spawn left unused is dropped after it.
                manualSpawnBudget.get().incrementAndGet();
                Pair<Ref<EntityStore>, NPCEntity> result;
                try {
                    result = np.spawnEntity(store, roleIndex, spawnPos, new Rotation3f(0, faceYaw, 0), null, null);
                } finally {
                    manualSpawnBudget.get().set(0);
                }
                if (result == null) {
                    playerRef.sendMessage(Message.raw("Spawn failed."));
                    return;
                }
                // The UUID is stored rather than the Ref. clearPreview looks the entity up again
                // on the world thread.
                UUIDComponent uc = store.getComponent(result.first(), UUIDComponent.getComponentType());
                if (uc != null) {
                    spawned.add(uc.getUuid());
                }
                playerRef.sendMessage(Message.raw(label + " spawned. /gscare clear removes them again."));
            } catch (Exception e) {
                playerRef.sendMessage(Message.raw("Spawn error: " + e.getMessage()));
            }
        });
    }

    private void clearPreview(Store<EntityStore> store, PlayerRef playerRef, World world) {
        final List<UUID> snapshot;
        // A synchronizedList locks on itself, so copying and clearing here cannot interleave with
        // spawned.add().
        synchronized (spawned) {
            snapshot = new ArrayList<>(spawned);
            spawned.clear();
        }
        // Only previews still present in this world are counted. The others are kept for a
        // clear in their own world.
        world.execute(() -> {
            int removed = 0;
            for (UUID uuid : snapshot) {
                try {
                    Ref<EntityStore> npcRef = world.getEntityRef(uuid);
                    // A UUID of another world, or a stale one, gives no ref or an invalid one.
                    if (npcRef != null && npcRef.isValid()) {
                        store.removeEntity(npcRef, RemoveReason.REMOVE);
                        removed++;
                    } else {
                        spawned.add(uuid);
                    }
                } catch (Exception ignored) {
                }
            }
            playerRef.sendMessage(Message.raw("Removed " + removed + " preview NPC(s)."));
        });
    }

    // ---- /gscare ----
    public static class ScarecrowCommand extends AbstractPlayerCommand {
        private final FenmenexLivingDeco plugin;

        public ScarecrowCommand(FenmenexLivingDeco plugin) {
            super("gscare", "(OP) Spawn possessed deco previews: /gscare, /gscare dummy|snowman|clear");
            requireNoPermission();
            this.plugin = plugin;
            this.addSubCommand(new SpawnSub(plugin, "dummy", ROLE_DUMMY, "Training Dummy"));
            this.addSubCommand(new SpawnSub(plugin, "snowman", ROLE_SNOWMAN, "Snowman"));
            this.addSubCommand(new SpawnSub(plugin, "plush", ROLE_PLUSH, "Kweebec Plushie"));
            this.addSubCommand(new SpawnSub(plugin, "trophy", ROLE_TROPHY, "Harvest Trophy"));
            this.addSubCommand(new FriendlySub(plugin));
            this.addSubCommand(new ReloadSub(plugin));
            this.addSubCommand(new ClearSub(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The OP check happens here in every execute, not at registration.
            if (!plugin.requireOp(playerRef)) return;
            plugin.spawnPreview(store, ref, playerRef, world, ROLE_SCARECROW, "Scarecrow");
        }
    }

    public static class FriendlySub extends AbstractPlayerCommand {
        private final FenmenexLivingDeco plugin;

        public FriendlySub(FenmenexLivingDeco plugin) {
            super("friendly", "Spawn peaceful variants: /gscare friendly [dummy|snowman|plush|trophy]");
            requireNoPermission();
            this.plugin = plugin;
            this.addSubCommand(new SpawnSub(plugin, "dummy", "FenmenexDummyFriendly", "Friendly Training Dummy"));
            this.addSubCommand(new SpawnSub(plugin, "snowman", "FenmenexSnowmanFriendly", "Friendly Snowman"));
            this.addSubCommand(new SpawnSub(plugin, "plush", "FenmenexPlushFriendly", "Friendly Kweebec Plushie"));
            this.addSubCommand(new SpawnSub(plugin, "trophy", "FenmenexTrophyFriendly", "Friendly Harvest Trophy"));
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.requireOp(playerRef)) return;
            plugin.spawnPreview(store, ref, playerRef, world, "FenmenexScarecrowFriendly", "Friendly Scarecrow");
        }
    }

    public static class SpawnSub extends AbstractPlayerCommand {
        private final FenmenexLivingDeco plugin;
        private final String role;
        private final String label;

        public SpawnSub(FenmenexLivingDeco plugin, String name, String role, String label) {
            super(name, "Spawn a possessed " + label);
            requireNoPermission();
            this.plugin = plugin;
            this.role = role;
            this.label = label;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.requireOp(playerRef)) return;
            plugin.spawnPreview(store, ref, playerRef, world, role, label);
        }
    }

    public static class ReloadSub extends AbstractPlayerCommand {
        private final FenmenexLivingDeco plugin;

        public ReloadSub(FenmenexLivingDeco plugin) {
            super("reload", "Reload config.json (worldWhitelist, per-NPC spawn switches)");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.requireOp(playerRef)) return;
            // The message below reads the config just assigned by loadConfig.
            Exception error = plugin.loadConfig();
            if (error != null) {
                playerRef.sendMessage(Message.raw("Config not reloaded, the previous one stays: " + error));
                return;
            }
            playerRef.sendMessage(Message.raw("Config reloaded. Worlds: " + plugin.config.worldWhitelist
                    + ", natural spawns enabled for: " + plugin.enabledRoles()));
        }
    }

    public static class ClearSub extends AbstractPlayerCommand {
        private final FenmenexLivingDeco plugin;

        public ClearSub(FenmenexLivingDeco plugin) {
            super("clear", "Remove all preview Scarecrows");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.requireOp(playerRef)) return;
            plugin.clearPreview(store, playerRef, world);
        }
    }
}
