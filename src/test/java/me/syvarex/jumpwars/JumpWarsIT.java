/*
 * Integration tests that drive the loaded plugin only through Bukkit events, command dispatch and
 * scheduler ticks, then check broadcasts, messages, teleports to configured locations, game modes,
 * inventories and scoreboards. Each test starts from a freshly enabled plugin with no players, and
 * the tick counts assume 20 ticks a second, so 600 ticks is 30 seconds.
 */
package me.syvarex.jumpwars;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.ArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

class JumpWarsIT extends Harness {

    @Test
    void enablesWithItsConfigAndCommands() {
        // Enabling writes the jar's default config into the plugin's data folder; its saved text
        // must equal the defaults.
        File config = folder.resolve("plugins/JumpWars/config.yml").toFile();
        String defaults = ((YamlConfiguration) plugin.getConfig().getDefaults()).saveToString();
        assertEquals(defaults, YamlConfiguration.loadConfiguration(config).saveToString());
        verify(world).setAutoSave(false);
        for (String name : new String[] {"start", "shop", "skip"}) {
            assertEquals(plugin, ((PluginCommand) commands.getCommand(name)).getPlugin());
        }
        // The config file must still exist after the plugin is disabled.
        manager.disablePlugin(plugin);
        assertTrue(config.isFile());
    }

    @Test
    void lobbyPreparesPlayersAndStartsWhenFull() {
        // The start world name is changed in memory only; "lobby" now resolves to the world mock
        // and "world" to null, so this checks that the configured name is what gets looked up.
        plugin.getConfig().set("Config.Start.Welt", "lobby");
        when(server.getWorld("lobby")).thenReturn(world);
        when(server.getWorld("world")).thenReturn(null);
        Player anna = player("Anna", false);
        PlayerJoinEvent join = new PlayerJoinEvent(anna, "");
        manager.callEvent(join);
        // The join message ends with the online count over the capacity; Anna alone makes the
        // count 1.
        assertTrue(join.getJoinMessage().endsWith("(1/10)"));
        assertEquals(GameMode.ADVENTURE, anna.getGameMode());
        verify(anna.getInventory()).clear();
        verify(anna.getInventory()).setHelmet(null);
        verify(anna.getInventory()).setChestplate(null);
        verify(anna.getInventory()).setLeggings(null);
        verify(anna.getInventory()).setBoots(null);
        verify(anna).addPotionEffect(argThat(effect -> effect.getType().equals(PotionEffectType.DAMAGE_RESISTANCE)));
        verify(anna).addPotionEffect(argThat(effect -> effect.getType().equals(PotionEffectType.SATURATION)));
        assertEquals(location("Config.Spawn"), anna.getLocation());
        // A single player does not start the countdown.
        verify(server, never()).broadcastMessage(anyString());

        Player ben = player("Ben", false);
        manager.callEvent(new PlayerJoinEvent(ben, ""));
        // The second join starts the 30-second countdown; 600 ticks at 20 a second reach its end.
        verify(server).broadcastMessage(prefix + "§6Das Spiel beginnt in 30 Sekunden!");
        ticks(600);
        verify(server).broadcastMessage(prefix + "§6Das Spiel startet jetzt!");
        verify(anna).sendTitle("§cJumpWars", "§2Das Spiel beginnt!");
        // Players go to the numbered start spots in the order they joined.
        assertEquals(location("Config.Start.Player1"), anna.getLocation());
        assertEquals(location("Config.Start.Player2"), ben.getLocation());
    }

    @Test
    void startNeedsItsPermissionAndStartsOnce() {
        ConsoleCommandSender console = mock(ConsoleCommandSender.class);
        // dispatch returns true because the command exists, even though the console is refused.
        assertTrue(commands.dispatch(console, "start"));
        verify(console).sendMessage(prefix + "§6Dieser Befehl kann nur von Spielern ausgeführt werden!");
        // Ben is not an op, so his start is ignored with no broadcast; Anna's second start gets
        // the already-started reply and the countdown is announced only once.
        commands.dispatch(player("Ben", false), "start");
        verify(server, never()).broadcastMessage(anyString());
        Player anna = player("Anna", true);
        commands.dispatch(anna, "start");
        commands.dispatch(anna, "start");
        verify(server).broadcastMessage(prefix + "§6Das Spiel beginnt in 30 Sekunden!");
        verify(anna).sendMessage(prefix + "§6Das Spiel hat bereits gestartet!");
        ticks(600);
        verify(server).broadcastMessage(prefix + "§6Das Spiel startet jetzt!");
    }

    @Test
    void checkpointCatchesAFall() {
        Player anna = player("Anna", false), ben = player("Ben", false);
        Location checkpoint = anna.getLocation();
        // The block under Anna's feet is made gold so the move event finds a checkpoint.
        Block gold = checkpoint.clone().add(0, -1, 0).getBlock();
        gold.setType(Material.GOLD_BLOCK);
        manager.callEvent(new PlayerMoveEvent(anna, checkpoint, checkpoint));
        verify(anna).sendMessage(prefix + "§5Du hast einen Checkpoint erreicht!");
        // A reached checkpoint is turned into an iron block.
        assertEquals(Material.IRON_BLOCK, gold.getType());

        Location fall = new Location(world, 30, 5, 30);
        for (Player p : players) {
            // Each player is moved before the event, so the plugin reads the fall location; Anna
            // is sent back to her checkpoint while Ben, who has none, stays where he fell.
            p.teleport(fall);
            manager.callEvent(new PlayerMoveEvent(p, checkpoint, fall));
        }
        assertEquals(checkpoint, anna.getLocation());
        assertEquals(fall, ben.getLocation());
    }

    @Test
    void diamondBlockIsTheGoal() {
        Player anna = player("Anna", false), ben = player("Ben", false);
        // getLocation returns a clone, so add() only picks the block below Anna without moving
        // her.
        anna.getLocation().add(0, -1, 0).getBlock().setType(Material.DIAMOND_BLOCK);
        manager.callEvent(new PlayerMoveEvent(anna, anna.getLocation(), anna.getLocation()));
        verify(server).broadcastMessage(prefix + "§cAnna§5 hat das Ziel erreicht!");
        verify(anna.getInventory()).addItem(new ItemStack(Material.DIAMOND_BOOTS, 1));
        assertEquals(location("Config.Shop"), anna.getLocation());
        // Every player, not only the one who reached the goal, is sent to the shop.
        assertEquals(location("Config.Shop"), ben.getLocation());
    }

    @Test
    void enderChestGivesLoot() {
        Player anna = player("Anna", false);
        Block chest = block(1, 64, 1), stone = block(2, 64, 1);
        chest.setType(Material.ENDER_CHEST);
        stone.setType(Material.STONE);
        // Right-clicking stone gives nothing; with Anna flying, the ender chest refuses and leaves
        // both her inventory and the chest untouched.
        manager.callEvent(new PlayerInteractEvent(anna, Action.RIGHT_CLICK_BLOCK, null, stone, BlockFace.UP));
        when(anna.isFlying()).thenReturn(true);
        manager.callEvent(new PlayerInteractEvent(anna, Action.RIGHT_CLICK_BLOCK, null, chest, BlockFace.UP));
        verify(anna).sendMessage(prefix + "Kisten können während dem Fall nicht geöffnet werden!");
        verifyNoInteractions(anna.getInventory());
        assertEquals(Material.ENDER_CHEST, chest.getType());

        when(anna.isFlying()).thenReturn(false);
        // Once she is no longer flying, the chest hands out three stacks and is cleared to air.
        manager.callEvent(new PlayerInteractEvent(anna, Action.RIGHT_CLICK_BLOCK, null, chest, BlockFace.UP));
        verify(anna.getInventory()).addItem(new ItemStack(Material.CLAY_BRICK, 10));
        verify(anna.getInventory()).addItem(new ItemStack(Material.IRON_INGOT, 5));
        verify(anna.getInventory()).addItem(new ItemStack(Material.GOLD_INGOT, 1));
        assertEquals(Material.AIR, chest.getType());
    }

    @Test
    void skipVotesEndTheShopPhase() {
        Player anna = player("Anna", true), ben = player("Ben", false);
        // Skipping is refused outside the shop phase; /shop from an op starts that phase and
        // teleports everyone.
        commands.dispatch(anna, "skip");
        verify(anna).sendMessage(prefix + "§6Das Spiel befindet sich gerade nicht in einer Shopphase!");
        commands.dispatch(anna, "shop");
        commands.dispatch(anna, "skip");
        commands.dispatch(anna, "skip");
        // The count reads 1/2 because two players are online, and Anna's second vote is refused.
        verify(server).broadcastMessage(prefix + "§5Anna §6hat für das Überspringen abgestimmt! (1/2)");
        verify(anna).sendMessage(prefix + "§6Du hast bereits für das Überspringen abgestimmt!");
        assertEquals(location("Config.Shop"), ben.getLocation());
        // Ben's vote makes 2/2, which ends the shop and sends everyone to the deathmatch.
        commands.dispatch(ben, "skip");
        assertEquals(location("Config.Deathmatch"), ben.getLocation());
    }

    @Test
    void lastPlayerStandingWins() {
        Player anna = player("Anna", true), ben = player("Ben", false), cara = player("Cara", false), dave = player("Dave", false);
        commands.dispatch(anna, "shop");
        // With every player voting, the shop ends at once and the deathmatch begins.
        players.forEach(p -> commands.dispatch(p, "skip"));
        for (Player p : new Player[] {anna, cara}) {
            // Dave is set as the killer of each victim; victims become spectators and their death
            // message is left unchanged.
            when(p.getKiller()).thenReturn(dave);
            PlayerDeathEvent death = new PlayerDeathEvent(p, new ArrayList<>(), 0, "starb");
            manager.callEvent(death);
            assertEquals(GameMode.SPECTATOR, p.getGameMode());
            assertEquals("starb", death.getDeathMessage());
        }
        // 20 ticks let the sidebar refresh; Dave's board is then expected to hold the entry §c2
        // after two kills credited to him.
        ticks(20);
        assertTrue(dave.getScoreboard().getEntries().contains("§c2"));
        manager.callEvent(new PlayerQuitEvent(cara, ""));
        // Cara is removed only after her quit event, as a server would, so the plugin still sees
        // her online while handling it.
        players.remove(cara);

        PlayerDeathEvent last = new PlayerDeathEvent(ben, new ArrayList<>(), 0, "Ben starb");
        // Ben's death leaves Dave alone, so the death message is replaced by the win announcement.
        manager.callEvent(last);
        assertEquals(prefix + "§5Dave §6hat das Spiel gewonnen!", last.getDeathMessage());
        for (Player p : players) {
            assertEquals(location("Config.Spawn"), p.getLocation());
            verify(p).sendMessage(prefix + "§6Der Server startet in 15 Sekunden neu!");
        }
        verify(server, never()).shutdown();
        // The shutdown comes only after 300 ticks, the announced 15 seconds.
        ticks(300);
        verify(server).shutdown();
    }

    @Test
    void leavingRestartsTheServerWhenOneIsLeft() {
        player("Anna", false);
        // Ben's quit still leaves two players and announces nothing; Cara's quit leaves one and
        // triggers the restart broadcast.
        for (Player p : new Player[] {player("Ben", false), player("Cara", false)}) {
            verify(server, never()).broadcastMessage(anyString());
            PlayerQuitEvent quit = new PlayerQuitEvent(p, "");
            manager.callEvent(quit);
            players.remove(p);
            // The plugin replaces the empty quit message with its own.
            assertEquals("§5" + p.getName() + " §6hat das Spiel verlassen!", quit.getQuitMessage());
            ticks(200);
        }
        verify(server).broadcastMessage("§4Error404 Unerwarteter Fehler! Der Server starten in 15 Sekunden neu!");
        verify(server, never()).shutdown();
        // As after a win, the shutdown waits 300 ticks.
        ticks(300);
        verify(server).shutdown();
    }

    @Test
    void onlyAdminsPlaceAndBreakBlocks() {
        Block block = block(0, 64, 0);
        // A non-op and then an op touch the same block; both events are cancelled and both
        // warnings sent only for the non-op.
        for (boolean admin : new boolean[] {false, true}) {
            Player p = player("Anna", admin);
            BlockPlaceEvent place = new BlockPlaceEvent(block, null, block, null, p, true);
            BlockBreakEvent breaking = new BlockBreakEvent(block, p);
            manager.callEvent(place);
            manager.callEvent(breaking);
            assertEquals(!admin, place.isCancelled());
            assertEquals(!admin, breaking.isCancelled());
            // times() counts per player mock, so each pass checks only its own player.
            verify(p, times(admin ? 0 : 1)).sendMessage("§cDu darfst hier keine Blöcke setzen!");
            verify(p, times(admin ? 0 : 1)).sendMessage("§cDu darfst hier keine Blöcke abbauen!");
        }
    }

    @Test
    void weatherNeverChanges() {
        WeatherChangeEvent rain = new WeatherChangeEvent(world, true);
        manager.callEvent(rain);
        // Any weather change is cancelled.
        assertTrue(rain.isCancelled());
    }

    @Test
    void sidebarFollowsThePhases() {
        Player anna = player("Anna", true);
        manager.callEvent(new PlayerJoinEvent(anna, ""));
        // 20 ticks let the lobby sidebar appear after the join.
        ticks(20);
        assertEquals("§3" + plugin.getConfig().getString("Config.Scoreboard.Namebg"), sidebar(anna).getDisplayName());
        assertTrue(anna.getScoreboard().getEntries().contains("§6Start in:"));

        Player ben = player("Ben", false);
        commands.dispatch(anna, "start");
        // 620 ticks cover the 600-tick countdown plus one 20-tick refresh of the game sidebar.
        ticks(620);
        assertEquals("§3" + plugin.getConfig().getString("Config.Scoreboard.Name"), sidebar(anna).getDisplayName());
        for (Player p : players) {
            // Each player's score is the block Z of their current location.
            assertEquals((int) p.getLocation().getZ(), sidebar(anna).getScore("§5" + p.getName()).getScore());
        }

        commands.dispatch(anna, "shop");
        players.forEach(p -> commands.dispatch(p, "skip"));
        // After the skip votes start the deathmatch, another refresh switches the sidebar to its
        // deathmatch title and end timer.
        ticks(20);
        assertEquals("§3" + plugin.getConfig().getString("Config.Scoreboard.NameDm"), sidebar(anna).getDisplayName());
        assertTrue(anna.getScoreboard().getEntries().contains("§6Ende in:"));
    }

    @Test
    void shopPhaseEndsAfterTwoMinutes() {
        Player anna = player("Anna", true), ben = player("Ben", false);
        commands.dispatch(anna, "shop");
        assertEquals(location("Config.Shop"), ben.getLocation());
        // 2400 ticks are the two shop minutes; afterwards everyone is in the deathmatch in
        // survival mode.
        ticks(2400);
        for (Player p : players) {
            assertEquals(location("Config.Deathmatch"), p.getLocation());
            assertEquals(GameMode.SURVIVAL, p.getGameMode());
        }
        verify(server).broadcastMessage(prefix + "§6Das Deathmatch beginnt in 15 Sekunden!  Viel Glück!");
    }

    @Test
    void deathmatchEndsWithoutWinnerAfterFiveMinutes() {
        Player anna = player("Anna", true), ben = player("Ben", false);
        commands.dispatch(anna, "shop");
        players.forEach(p -> commands.dispatch(p, "skip"));
        // Each 3000 ticks is 150 seconds, so no result is announced halfway, and the no-winner
        // message appears by the fifth minute.
        ticks(3000);
        verify(server, never()).broadcastMessage(prefix + "§6Es wurde kein Gewinner bestimmt!");
        ticks(3000);
        verify(server).broadcastMessage(prefix + "§6Es wurde kein Gewinner bestimmt!");
        assertEquals(location("Config.Spawn"), ben.getLocation());
        ticks(300);
        // The restart follows 300 ticks after the game ends.
        verify(server).shutdown();
    }

    private Objective sidebar(Player p) {
        // Reads whichever objective is shown in the sidebar slot of the player's current
        // scoreboard.
        return p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
    }
}
