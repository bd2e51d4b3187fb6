/*
 * Handles the events of a jump-and-run minigame that ends in a deathmatch, and draws each player's
 * sidebar scoreboard. Joining resets a player, teleports them to the configured spawn and starts
 * the game once the configured player count is reached. Standing on marked blocks records
 * checkpoints or ends the jump phase, and deaths move players into spectator mode until one is
 * left. The plugin's flags injump, dm, shop and ingame choose which scoreboard a repeating task
 * redraws, while kill counts, the spectator count and the start countdown live here.
 */
package me.syvarex.jumpwars;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

public class listeners implements Listener {

	public main plugin;
	int sched;
	
	/**
	 * Registers itself with the plugin manager, so constructing this object is what hooks up every
	 * handler below; a second instance would receive each event twice.
	 */
	public listeners(main plugin) {
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		this.plugin = plugin;
	}

	/**
	 * Keyed by Player object: set to 0 on join, incremented for the killer on death and read by
	 * scoreboarddm. A death with no player killer has getKiller() return null, which HashMap
	 * accepts as a key.
	 */
	HashMap <Player, Integer> kills = new HashMap<Player, Integer>();
	
	/**
	 * Raised on each death and lowered when a spectator quits; online players minus this count
	 * gives the alive count.
	 */
	int PlayersinSpectator = 0;
	
	@EventHandler
	public void onleave(PlayerQuitEvent e) {
		e.setQuitMessage("§5" + e.getPlayer().getName() + " §6hat das Spiel verlassen!");
		if (e.getPlayer().getGameMode() == GameMode.SPECTATOR) {
			PlayersinSpectator--;
		}
		// Called on every quit, whatever the leaving player's game mode.
		plugin.restart();
	}
	
	

	/**
	 * Seconds left on the start countdown, lowered once per second by the startsched task and
	 * shown by scoreboardstart.
	 */
	int startime = 30;
	int dmsched;
	
	
	@EventHandler
	public void ondeath(PlayerDeathEvent e) {
		if (e.getEntity() instanceof Player) {			
			// Health is restored and the player is switched to spectator.
			e.getEntity().setHealth(20);
			e.getEntity().setGameMode(GameMode.SPECTATOR);
			
			PlayersinSpectator++;
			
			kills.merge(e.getEntity().getKiller(), 1, Integer::sum);
			
			
			int onlineplayers = Bukkit.getOnlinePlayers().size();
			
			// Ends the game when all but one online player are spectators, e.g. with 4 online the
			// third death brings the count to 3, which equals 4-1.
			if (PlayersinSpectator == (onlineplayers-1)) {
				// The winner is the killer of this last victim; if there was none, the loop takes
				// the first online player who is not a spectator.
				Player winner = e.getEntity().getKiller();
				for (Player all : Bukkit.getOnlinePlayers()) {
					if (winner == null && all.getGameMode() != GameMode.SPECTATOR) {
						winner = all;
					}
				}
				e.setDeathMessage(plugin.prefix + "§5" + winner.getName() + " §6hat das Spiel gewonnen!");
				plugin.gameend();
			}
			
		}
		 
	}
	
	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		kills.put(e.getPlayer(), 0);
		e.getPlayer().setGameMode(GameMode.ADVENTURE);
		
		e.setJoinMessage("§5" + e.getPlayer().getDisplayName() + " §6ist dem Spiel beigetreten! §2(" + Bukkit.getOnlinePlayers().size() + "/10)");
		
		e.getPlayer().getInventory().clear();
		e.getPlayer().getInventory().setBoots(null);
		e.getPlayer().getInventory().setChestplate(null);
		e.getPlayer().getInventory().setHelmet(null);
		e.getPlayer().getInventory().setLeggings(null);
		
		e.getPlayer().removePotionEffect(PotionEffectType.ABSORPTION);
		e.getPlayer().removePotionEffect(PotionEffectType.HEAL);
		e.getPlayer().removePotionEffect(PotionEffectType.HEALTH_BOOST);
		e.getPlayer().removePotionEffect(PotionEffectType.REGENERATION);
		e.getPlayer().removePotionEffect(PotionEffectType.SPEED);
		
		// 1000000 ticks is about 13.9 hours at 20 ticks per second, with amplifier 50 on both
		// effects.
		PotionEffect r = new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 1000000, 50);
		PotionEffect h = new PotionEffect(PotionEffectType.SATURATION,  1000000, 50);
		
		e.getPlayer().addPotionEffect(r);
		e.getPlayer().addPotionEffect(h);
		
		
		scoreboardchange(e.getPlayer());
		
		e.getPlayer().setGameMode(GameMode.ADVENTURE);
		
		double x = plugin.getConfig().getDouble("Config.Spawn.X");
		double y = plugin.getConfig().getDouble("Config.Spawn.Y");
		double z = plugin.getConfig().getDouble("Config.Spawn.Z");
		// The world name comes from Config.Start.Welt while the coordinates come from
		// Config.Spawn.
		World w = Bukkit.getWorld(plugin.getConfig().getString("Config.Start.Welt"));
		e.getPlayer().teleport(new Location(w, x, y, z));
		
		// Equality test: startgame runs only on the join that reaches the configured count
		// exactly, not on later joins.
		if (Bukkit.getOnlinePlayers().size() == plugin.getConfig().getInt("Config.Startplayers")) {
			plugin.startgame();
		}
		
		// Starts the countdown only while ingame is 1 and no startsched task is queued; a 20-tick
		// delay and period make it tick once per second until startime reaches 0.
		if ((plugin.ingame == 1) && (!Bukkit.getScheduler().isQueued(startsched))) {
			
			startsched = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {

			@Override
			public void run() {
			startime--;
			
			if (startime == 0) {
				Bukkit.getScheduler().cancelTask(startsched);
				} 
			}
			}, 20, 20);	
		}
	}
	
	@EventHandler
	public void kistengeber(PlayerInteractEvent e) {
		Player p = e.getPlayer();
		
		ItemStack item = new ItemStack(Material.CLAY_BRICK, 10);
		ItemStack item1 = new ItemStack(Material.IRON_INGOT, 5);
		ItemStack item2 = new ItemStack(Material.GOLD_INGOT, 1);
		
		if ((e.getAction() == Action.RIGHT_CLICK_BLOCK) && (e.getClickedBlock().getType() == Material.ENDER_CHEST)) {
			
			if (p.isFlying() == false) {
				p.getInventory().addItem(item);
				p.getInventory().addItem(item1);
				p.getInventory().addItem(item2);
				// Removing the ender chest means each chest hands out its items only once.
				e.getClickedBlock().getLocation().getBlock().setType(Material.AIR);
			} else {
				p.sendMessage(plugin.prefix + "Kisten können während dem Fall nicht geöffnet werden!");
			}
			
		} 
		
		
	}
	
	/**
	 * Static map from player name to the location saved at their last checkpoint, read when they
	 * fall below y=10.
	 */
	static HashMap <String, Location> backport = new HashMap<String, Location>();
	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		
		Location l = e.getPlayer().getLocation();
		World w = l.getWorld();
		
		// Checks the block under the player's feet; a diamond block marks the finish. Everyone is
		// teleported to the shop right after, so the player is no longer standing on it at the
		// next move.
		if (w.getBlockAt(l.getBlockX(),l.getBlockY()-1, l.getBlockZ()).getType().equals(Material.DIAMOND_BLOCK)) {
			ItemStack boots = new ItemStack(Material.DIAMOND_BOOTS, 1);
			Bukkit.broadcastMessage(plugin.prefix + "§c" + e.getPlayer().getDisplayName() + "§5 hat das Ziel erreicht!");
		
			
			e.getPlayer().getInventory().addItem(boots);
			
			plugin.Shop();
			
			for (Player all : Bukkit.getOnlinePlayers()) {
				// Shop coordinates are read from the config again on each pass; every player gets
				// the same location.
				double x = plugin.getConfig().getDouble("Config.Shop.X");
				double y = plugin.getConfig().getDouble("Config.Shop.Y");
				double z = plugin.getConfig().getDouble("Config.Shop.Z");
				World w1 = Bukkit.getWorld(plugin.getConfig().getString("Config.Shop.Welt"));
				Location loc = new Location(w1, x, y, z);
				all.teleport(loc);
			}
		}
		
		if (w.getBlockAt(l.getBlockX(), l.getBlockY()-1, l.getBlockZ()).getType().equals(Material.GOLD_BLOCK)) {
			e.getPlayer().sendMessage(plugin.prefix + "§5Du hast einen Checkpoint erreicht!");
			// The gold block is turned into iron so each checkpoint triggers only once.
			l.add(0, -1, 0).getBlock().setType(Material.IRON_BLOCK);
			backport.put(e.getPlayer().getName(), e.getPlayer().getLocation());
			scoreboardchange(e.getPlayer());
		}
		
		Player p = e.getPlayer();
		
		// Falling below y=10 returns the player to their last checkpoint
		if (p.getLocation().getY() < 10) {
			
			// A player with no saved checkpoint is left where they are.
			Location loc = backport.get(p.getName());
			if (loc != null) {
				p.teleport(loc);
			}
			
			}
	}
	
	
	@EventHandler
	public void onset(BlockPlaceEvent e) {
		// Players with jw.admin may build; everyone else has the placement cancelled.
		if (!e.getPlayer().hasPermission("jw.admin")) {
		e.setCancelled(true);
		e.getPlayer().sendMessage("§cDu darfst hier keine Blöcke setzen!");
		} 
	}
	
	@EventHandler
	public void onbreak(BlockBreakEvent e) {
		if (!e.getPlayer().hasPermission("jw.admin")) {
		e.setCancelled(true);
		e.getPlayer().sendMessage("§cDu darfst hier keine Blöcke abbauen!");
		}
	}

	@EventHandler
	public void onWeatherChange(WeatherChangeEvent e)
	{
	  e.setCancelled(true);
	}
	
	@EventHandler
	public void scoreboardchange(final Player p) {
		// dm is read once when the task is scheduled, so the task keeps that value, while injump
		// and shop are read live on each tick.
		final int dm = plugin.dm;
		
		if (!Bukkit.getScheduler().isCurrentlyRunning(sched)) {
			
			sched = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {

				@Override
				public void run() {
					
					// All three flags at 0 shows the start board; otherwise injump 1 shows the
					// jump board, else dm 1 shows the deathmatch board, and with none of these
					// nothing is redrawn.
					boolean scoreboardstart = (plugin.injump == 0) & (dm == 0) & (plugin.shop == 0);
					
					if (scoreboardstart == true) {
						scoreboardstart(p);
					} else {
					
					if (plugin.injump == 1) {
						scoreboard(p);
						
					} else if (dm == 1) {
						scoreboarddm(p);
					}
					
					}
					
				}

			}, 20, 20);
			
			
		}
	}
	
	@EventHandler
	public void scoreboard(final Player p) {
		// Two boards are built: the first ranks players by Z position, the second has an empty
		// title and is shown while shop is 1.
		Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
		Objective obj = board.registerNewObjective("score1", "dummy");
		obj.setDisplayName("§3" + plugin.getConfig().getString("Config.Scoreboard.Name"));
		obj.setDisplaySlot(DisplaySlot.SIDEBAR);
		
		Scoreboard board2 = Bukkit.getScoreboardManager().getNewScoreboard();
		Objective obj2 = board2.registerNewObjective("score1", "dummy");
		obj2.setDisplayName("");
		obj2.setDisplaySlot(DisplaySlot.SIDEBAR);
		
		if (plugin.shop == 0) {
			for (Player all : Bukkit.getOnlinePlayers()) {
				// The cast truncates toward zero, e.g. Z -3.7 gives score -3.
				int z = (int) all.getLocation().getZ();
				Score score1 = obj.getScore("§5" + all.getName());
				score1.setScore(z);
			}
			p.setScoreboard(board);
			return;
		}
		
		p.setScoreboard(board2);
		}
	
	
	@EventHandler
	public void scoreboarddm(Player p) {
		int onlineplayers = Bukkit.getOnlinePlayers().size();
		// E.g. 6 online with 2 spectators shows "4/6".
		int alive = onlineplayers - PlayersinSpectator;
		
		Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
		Objective obj = board.registerNewObjective("score1", "dummy");
		obj.setDisplayName("§3" + plugin.getConfig().getString("Config.Scoreboard.NameDm"));
		obj.setDisplaySlot(DisplaySlot.SIDEBAR);
		
		// Scores descend from 8 to -2 to fix the line order; blank lines use different numbers of
		// spaces because entry names must be unique within an objective.
		Score score1 = obj.getScore("§6Kills:");
		score1.setScore(8);
		
		// A player with no kills entry is shown as "null" by string concatenation.
		Score score2 = obj.getScore("§c" + kills.get(p));
		score2.setScore(7);
		
		Score score3 = obj.getScore("   ");
		score3.setScore(6);
		
		Score score4 = obj.getScore("§6Am Leben:");
		score4.setScore(5);
		
		Score score5 = obj.getScore("§c" + alive + "/" + onlineplayers);
		score5.setScore(4);

		Score score6 = obj.getScore(" ");
		score6.setScore(3);
		
		Score score7 = obj.getScore("§6Teams:");
		score7.setScore(2);
		
		Score score8 = obj.getScore("§cVerboten!");
		score8.setScore(1);
		
		Score score9 = obj.getScore("      ");
		score9.setScore(0);
		
		Score score10 = obj.getScore("§6Ende in:");
		score10.setScore(-1);
		
		Score score11 = obj.getScore("§c" + plugin.dmtime);
		score11.setScore(-2);
		
		
		p.setScoreboard(board);
		
		
	}
	
	int startsched;
	
	
	@EventHandler
	public void ongammode(PlayerGameModeChangeEvent e){
		
		
		// During the deathmatch, a game mode change attaches the scoreboard task and starts the
		// per-second dmtime countdown if none is queued; at 0 it calls nowinner and cancels
		// itself.
		if (plugin.dm == 1) {
			scoreboardchange(e.getPlayer());
			if (!Bukkit.getScheduler().isQueued(dmsched)) {
				dmsched = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {

					@Override
					public void run() {
						plugin.dmtime--;

						if (plugin.dmtime == 0) {
							plugin.nowinner();
							Bukkit.getScheduler().cancelTask(dmsched);
						}

					}
				}, 20, 20);
			}
		}
		
		// In the shop phase this draws the board once, which is the empty-titled one because shop
		// is 1.
		if (plugin.shop == 1) {
			scoreboard(e.getPlayer());
		}
	}
	
	
	public void scoreboardstart(Player p) {
		
		Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
		Objective obj = board.registerNewObjective("score1", "dummy");
		obj.setDisplayName("§3" + plugin.getConfig().getString("Config.Scoreboard.Namebg"));
		obj.setDisplaySlot(DisplaySlot.SIDEBAR);
		
		Score score5 = obj.getScore("    ");
		score5.setScore(3);
		
		Score score6 = obj.getScore("§6Start in:");
		score6.setScore(2);
		
		// Shows the current startime, refreshed each second by the scoreboardchange task.
		Score score8 = obj.getScore("§c" + startime);
		score8.setScore(1);
		
		p.setScoreboard(board);
		
		
	}
	

}
