/*
 * Tests the plug-in end to end by booting it in a ConsoleServer on a fresh temporary directory,
 * feeding it console lines, and checking both the printed output and the config.json it writes.
 * Each test gets its own directory and server. The server is built on the first run call, so a
 * test can write config.json before boot. The list line prints each NPC in the player's current
 * world with its role, position and yaw, plus a "not saved" mark. That output is how the tests see
 * which spawns the plug-in kept, replaced or removed.
 */
package de.fenmenex.livingdeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.ConsoleServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Boots the plug-in on the stand-in server as its console start does and drives it with console lines. */
class FenmenexLivingDecoTest {
    /**
     * The exact line each /gscare command prints when the player has not been granted "*" by the
     * op line.
     */
    private static final String REFUSED = "This command is for admins (OP) only.\n";

    /**
     * A new directory per test serves as the server's work directory, so config files never carry
     * over between tests.
     */
    @TempDir
    Path dir;
    /**
     * Collects all console output, including messages sent to the player; run() clears it before
     * each batch of lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ConsoleServer server;

    /** Runs the lines (booting the server first if needed) and returns what they printed. */
    private String run(String... lines) throws Exception {
        // Booting lazily lets a test call writeConfig first, because the constructor already sets
        // the plug-in up before any line runs.
        if (server == null) {
            server = new ConsoleServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        }
        // Drops earlier output, including anything printed while booting, so the returned text
        // holds only these lines.
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private Path config() {
        // ConsoleServer puts the data directory at mods/<Group>_<Name> under the work directory,
        // so this path follows manifest.json.
        return dir.resolve("mods/Fenmenex_LivingDeco/config.json");
    }

    private void writeConfig(String json) throws Exception {
        // Before the first boot the data directory does not exist yet.
        Files.createDirectories(config().getParent());
        Files.writeString(config(), json);
    }

    @Test
    void startWritesDefaultConfig() throws Exception {
        run();
        // Whitespace is stripped so the check does not depend on how the JSON is indented.
        String written = Files.readString(config()).replaceAll("\\s", "");
        assertTrue(written.contains("\"worldWhitelist\":[\"default\",\"shadowrealm\",\"crystal_caves\"]"));
        assertTrue(written.contains("\"spawns\":{\"FenmenexScarecrowFriendly\":true,\"FenmenexDummyFriendly\":true,"
                + "\"FenmenexSnowmanFriendly\":true,\"FenmenexPlushFriendly\":true,\"FenmenexTrophyFriendly\":true,"
                + "\"FenmenexScarecrow\":false,\"FenmenexDummy\":false,\"FenmenexSnowman\":false,\"FenmenexPlush\":false,"
                + "\"FenmenexTrophy\":false}"), written);
    }

    @Test
    void existingConfigKeepsItsSwitchesAndGetsTheMissingOnes() throws Exception {
        writeConfig("{\"worldWhitelist\":[\"arena\"],\"spawns\":{\"FenmenexDummy\":true,\"FenmenexDummyFriendly\":false}}");
        run();
        String written = Files.readString(config()).replaceAll("\\s", "");
        // Keys from the file keep their values and order, and each missing role is appended with
        // its default: friendly roles on, the others off.
        assertTrue(written.contains("\"worldWhitelist\":[\"arena\"],\"spawns\":{\"FenmenexDummy\":true,"
                + "\"FenmenexDummyFriendly\":false,\"FenmenexScarecrowFriendly\":true,\"FenmenexSnowmanFriendly\":true,"
                + "\"FenmenexPlushFriendly\":true,\"FenmenexTrophyFriendly\":true,\"FenmenexScarecrow\":false,"
                + "\"FenmenexSnowman\":false,\"FenmenexPlush\":false,\"FenmenexTrophy\":false}"), written);
    }

    @Test
    void unparsableConfigIsLeftUntouchedAndEnablesNoRole() throws Exception {
        writeConfig("{ not json");
        // Empty output means the spawned dummy was removed at once, and the broken file is not
        // overwritten with defaults.
        assertEquals("", run("spawn FenmenexDummyFriendly", "list"));
        assertEquals("{ not json", Files.readString(config()));
    }

    @Test
    void enabledRoleStaysAndIsNotSaved() throws Exception {
        // The player starts at (0, 64, 0) with yaw 0 and the spawn copies that spot; "not saved"
        // means the NPC carries the NonSerialized component.
        assertEquals("FenmenexDummyFriendly 0.00 64.00 0.00 yaw 0.0 not saved\n",
                run("spawn FenmenexDummyFriendly", "list"));
    }

    @Test
    void disabledRoleIsReplacedByAnEnabledOneAtItsSpotAndYaw() throws Exception {
        writeConfig("{\"spawns\":{\"FenmenexSnowman\":true,\"FenmenexScarecrowFriendly\":false,\"FenmenexDummyFriendly\":false,"
                + "\"FenmenexSnowmanFriendly\":false,\"FenmenexPlushFriendly\":false,\"FenmenexTrophyFriendly\":false}}");
        // Only FenmenexSnowman is on here, since unlisted non-friendly roles default to off. So
        // the disabled FenmenexTrophy spawned at (5, 64, 7) with yaw 45 comes back as a snowman
        // with the same spot and yaw.
        assertEquals("FenmenexSnowman 5.00 64.00 7.00 yaw 45.0 not saved\n",
                run("tp 5 64 7 45", "spawn FenmenexTrophy", "list"));
    }

    @Test
    void npcIsRemovedOffTheWhitelistAndWithEverySwitchOff() throws Exception {
        // "nether" is not in the default whitelist, so the dummy is removed there.
        assertEquals("", run("world nether", "spawn FenmenexDummyFriendly", "list"));
        writeConfig("{\"spawns\":{\"FenmenexScarecrowFriendly\":false,\"FenmenexDummyFriendly\":false,"
                + "\"FenmenexSnowmanFriendly\":false,\"FenmenexPlushFriendly\":false,\"FenmenexTrophyFriendly\":false}}");
        // The reload needs op. The new file turns every friendly role off, and the non-friendly
        // roles it omits default to off.
        run("op", "/gscare reload");
        assertEquals("", run("world default", "spawn FenmenexDummyFriendly", "list"));
    }

    @Test
    void gscareSpawnsAScarecrowAheadFacingThePlayerThatTheFilterLeavesAlone() throws Exception {
        // At (10, 64, 10) with yaw 90, the scarecrow lands 3.5 blocks ahead at x 6.5 with yaw 90 -
        // 180 = -90. FenmenexScarecrow is off by default yet stays, and it lacks the "not saved"
        // mark.
        assertEquals("Scarecrow spawned. /gscare clear removes them again.\n"
                + "FenmenexScarecrow 6.50 64.00 10.00 yaw -90.0\n", run("op", "tp 10 64 10 90", "/gscare", "list"));
    }

    @Test
    void subCommandsSpawnTheirRoles() throws Exception {
        // From (0, 64, 0) with yaw 0, each preview goes 3.5 blocks ahead to z -3.5 and turns to
        // yaw -180, facing the player.
        assertEquals("Training Dummy spawned. /gscare clear removes them again.\n"
                + "Friendly Scarecrow spawned. /gscare clear removes them again.\n"
                + "Friendly Harvest Trophy spawned. /gscare clear removes them again.\n"
                + "FenmenexDummy 0.00 64.00 -3.50 yaw -180.0\n"
                + "FenmenexScarecrowFriendly 0.00 64.00 -3.50 yaw -180.0\n"
                + "FenmenexTrophyFriendly 0.00 64.00 -3.50 yaw -180.0\n",
                run("op", "/gscare dummy", "/gscare friendly", "/gscare friendly trophy", "list"));
    }

    @Test
    void reloadReadsTheEditedConfigAndNamesWorldsAndEnabledRoles() throws Exception {
        run("op");
        writeConfig("{\"worldWhitelist\":[\"arena\"],\"spawns\":{\"FenmenexPlush\":true}}");
        // FenmenexPlush comes first because the file lists it, and the defaults follow. The plush
        // spawned afterwards is removed because "default" is no longer whitelisted, so list prints
        // nothing.
        assertEquals("Config reloaded. Worlds: [arena], natural spawns enabled for: [FenmenexPlush, "
                + "FenmenexScarecrowFriendly, FenmenexDummyFriendly, FenmenexSnowmanFriendly, FenmenexPlushFriendly, "
                + "FenmenexTrophyFriendly]\n", run("/gscare reload", "spawn FenmenexPlush", "list"));
    }

    @Test
    void clearRemovesThePreviewsButNotNaturalNpcsAndCountsThem() throws Exception {
        run("op", "/gscare", "/gscare dummy", "spawn FenmenexDummyFriendly");
        // Both previews go, while the naturally spawned friendly dummy stays.
        assertEquals("Removed 2 preview NPC(s).\nFenmenexDummyFriendly 0.00 64.00 0.00 yaw 0.0 not saved\n",
                run("/gscare clear", "list"));
        // A preview in another world is kept for a clear there.
        run("/gscare snowman");
        // The count is 0 in nether and 1 back in default, where the snowman was made.
        assertEquals("Removed 0 preview NPC(s).\nRemoved 1 preview NPC(s).\n",
                run("world nether", "/gscare clear", "world default", "/gscare clear"));
    }

    @Test
    void everyGscareCommandRefusesAPlayerWithoutOp() throws Exception {
        // Six refusals and an empty list: without op no command runs, so no preview is spawned.
        assertEquals(REFUSED.repeat(6), run("/gscare", "/gscare dummy", "/gscare friendly", "/gscare friendly trophy",
                "/gscare reload", "/gscare clear", "list"));
    }
}
