/*
 * Loads the built plugin jar the way a server would, so each test can drive it through Bukkit's
 * real plugin manager, command map and scheduler on one shared mocked server. Before every test,
 * load() wipes the server's stubs and static listeners, restubs the server with fresh managers,
 * and enables a new copy of the plugin from a temporary plugins folder. Tests then share three
 * pieces of state: the players list, which the server reports as online; the blocks map, which
 * backs both getBlockAt overloads of the world mock; and the scheduler, which only moves when
 * ticks() is called.
 */
package me.syvarex.jumpwars;

import static org.mockito.Mockito.*;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.v1_8_R3.scoreboard.CraftScoreboard;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Loads target/JumpWars.jar as a server does: Bukkit's own plugin manager on a mocked Server, with the real CraftScheduler. */
abstract class Harness {

    /** The 1.8.8 Server declares getOnlinePlayers twice; a mock of this class has the Collection one that Bukkit calls. */
    abstract static class TestServer implements Server {
        /**
         * Redeclaring this abstract fixes its return type to the Collection form, so the
         * doReturn(players) in load stubs the method Bukkit actually calls.
         */
        @Override
        public abstract Collection<? extends Player> getOnlinePlayers();
    }

    /**
     * Static because Bukkit.setServer can be set only once per JVM; load() resets this one mock
     * before each test instead of making a new one.
     */
    static final TestServer server = mock(TestServer.class);

    static {
        // Stubbed before setServer because Bukkit.setServer logs the server version through
        // getLogger.
        when(server.getLogger()).thenReturn(Logger.getLogger("Server"));
        Bukkit.setServer(server);
    }

    /**
     * JUnit supplies a new temporary directory for each test, so the plugin's data folder and
     * config.yml start empty every time.
     */
    @TempDir
    Path folder;
    /**
     * Online players as the server reports them; player() appends, and tests remove a player
     * themselves after a quit.
     */
    final List<Player> players = new ArrayList<>();
    /**
     * Keyed by Arrays.asList(x, y, z), which compares by its elements, so the same coordinates
     * always yield the same mock block.
     */
    final Map<List<Integer>, Block> blocks = new HashMap<>();
    final World world = mock(World.class);
    final CraftScheduler scheduler = new CraftScheduler();
    /**
     * Starts at -1 so the first heartbeat is tick 0.
     */
    int tick = -1; // the scheduler's own clock before its first heartbeat
    SimpleCommandMap commands;
    SimplePluginManager manager;
    Plugin plugin;
    String prefix;

    @BeforeEach
    void load() throws Exception {
        // Clears every stub from the previous test, including the logger, which is why it is
        // stubbed again below.
        reset(server);
        // Listener lists are static, so without this the previous test's plugin instance would
        // still receive events.
        HandlerList.unregisterAll();
        commands = new SimpleCommandMap(server);
        manager = new SimplePluginManager(server, commands);
        // Without a registered loader, loadPlugin accepts no .jar file.
        manager.registerInterface(JavaPluginLoader.class);
        ScoreboardManager scoreboards = mock(ScoreboardManager.class);
        // The constructor is not public; each getNewScoreboard call wraps a fresh NMS scoreboard
        // in a real CraftScoreboard.
        Constructor<CraftScoreboard> board = CraftScoreboard.class.getDeclaredConstructor(net.minecraft.server.v1_8_R3.Scoreboard.class);
        board.setAccessible(true);
        when(scoreboards.getNewScoreboard()).thenAnswer(i -> board.newInstance(new net.minecraft.server.v1_8_R3.Scoreboard()));
        when(server.getLogger()).thenReturn(Logger.getLogger("Server"));
        when(server.getPluginManager()).thenReturn(manager);
        when(server.getScheduler()).thenReturn(scheduler);
        when(server.getScoreboardManager()).thenReturn(scoreboards);
        when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
        when(server.getWorld("world")).thenReturn(world);
        when(server.getServicesManager()).thenReturn(new SimpleServicesManager());
        when(server.getMessenger()).thenReturn(new StandardMessenger());
        // doReturn is needed because the wildcard return type does not compile with
        // when(...).thenReturn(players).
        doReturn(players).when(server).getOnlinePlayers();
        // Both getBlockAt overloads go through block(), so a type the test sets is the type the
        // plugin reads.
        when(world.getBlockAt(anyInt(), anyInt(), anyInt())).thenAnswer(i -> block(i.getArgument(0), i.getArgument(1), i.getArgument(2)));
        when(world.getBlockAt(any(Location.class))).thenAnswer(i -> {
            Location l = i.getArgument(0);
            return block(l.getBlockX(), l.getBlockY(), l.getBlockZ());
        });
        // The path is relative to the working directory, so the jar must have been built into
        // target before the tests run.
        Path jar = Files.createDirectories(folder.resolve("plugins")).resolve("JumpWars.jar");
        Files.copy(Paths.get("target/JumpWars.jar"), jar);
        plugin = manager.loadPlugin(jar.toFile());
        // Enabling runs the plugin's startup, which registers its commands and listeners and
        // writes its config.
        manager.enablePlugin(plugin);
        // Matches how the plugin's messages begin: the §3 colour code, the configured prefix, then
        // a space.
        prefix = "§3" + plugin.getConfig().getString("Config.Prefix") + " ";
    }

    /** Runs the server's main thread for n ticks. */
    void ticks(int n) {
        // tick is incremented before each heartbeat, so calls continue one clock; ticks(600) from
        // the start runs ticks 0 to 599, 30 seconds at 20 ticks a second.
        for (int i = 0; i < n; i++) {
            scheduler.mainThreadHeartbeat(++tick);
        }
    }

    /** A location of the plug-in's config, in the world named world. */
    Location location(String key) {
        // Reads the X, Y and Z doubles under the key; yaw and pitch stay 0, and a missing key
        // reads as 0.0.
        return new Location(world, plugin.getConfig().getDouble(key + ".X"), plugin.getConfig().getDouble(key + ".Y"), plugin.getConfig().getDouble(key + ".Z"));
    }

    /** An online player who keeps location, game mode and scoreboard as CraftPlayer does. */
    Player player(String name, boolean op) {
        Player p = mock(Player.class);
        // One-element arrays let the answers below read and replace the player's state; each
        // player starts at 100.5, 64, 100.5.
        Location[] at = {new Location(world, 100.5, 64, 100.5)};
        GameMode[] mode = {GameMode.SURVIVAL};
        Scoreboard[] board = {null};
        PlayerInventory inventory = mock(PlayerInventory.class);
        when(p.getName()).thenReturn(name);
        when(p.getDisplayName()).thenReturn(name);
        // Every permission node gives the same answer, so op decides all permission checks.
        when(p.hasPermission(anyString())).thenReturn(op);
        when(p.getInventory()).thenReturn(inventory);
        // A clone, so a caller that calls add() on the result does not move the player.
        when(p.getLocation()).thenAnswer(i -> at[0].clone());
        // Stores the given location itself and reports success for any non-null target.
        when(p.teleport(any(Location.class))).thenAnswer(i -> (at[0] = i.getArgument(0)) != null);
        when(p.getGameMode()).thenAnswer(i -> mode[0]);
        doAnswer(i -> {
            PlayerGameModeChangeEvent change = new PlayerGameModeChangeEvent(p, i.getArgument(0));
            // The event fires only on an actual change, and the new mode is kept only if no
            // listener cancels it.
            if (change.getNewGameMode() != mode[0]) {
                manager.callEvent(change);
                mode[0] = change.isCancelled() ? mode[0] : change.getNewGameMode();
            }
            return null;
        }).when(p).setGameMode(any(GameMode.class));
        when(p.getScoreboard()).thenAnswer(i -> board[0]);
        doAnswer(i -> board[0] = i.getArgument(0)).when(p).setScoreboard(any(Scoreboard.class));
        // Adding to players makes the mock online; no join event is fired, so tests call one when
        // they need it.
        players.add(p);
        return p;
    }

    /** The block at x, y, z, which keeps the type it is given. */
    Block block(int x, int y, int z) {
        // A block made here starts as AIR, keeps whatever type is set, and reports its integer
        // coordinates as its location.
        return blocks.computeIfAbsent(Arrays.asList(x, y, z), k -> {
            Block b = mock(Block.class);
            Material[] type = {Material.AIR};
            when(b.getType()).thenAnswer(i -> type[0]);
            doAnswer(i -> type[0] = i.getArgument(0)).when(b).setType(any(Material.class));
            when(b.getLocation()).thenReturn(new Location(world, x, y, z));
            return b;
        });
    }
}
