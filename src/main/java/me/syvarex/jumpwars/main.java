/*
 * Runs one JumpWars round as a chain of timed phases on a Bukkit server: a start countdown, a jump
 * phase where players are sent to configured spawn points, a shop phase, a deathmatch, and finally
 * a return to spawn followed by a server shutdown. The phases hand control to each other through
 * scheduler delayed tasks, with delays in server ticks (20 ticks per second). The integer fields
 * ingame, injump, shop and dm are raised and lowered by these methods to record the current phase.
 * The /start, /shop and /skip commands start the chain or jump ahead in it. Several transitions
 * call cancelAllTasks, which drops every pending scheduler task before new ones are queued.
 */
package me.syvarex.jumpwars;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class main extends JavaPlugin {

    /**
     * Built once when the plugin object is created, so a prefix changed in the config later only
     * takes effect after a reload; the leading code sets the chat colour.
     */
    String prefix = "§3" + getConfig().getString("Config.Prefix") + " ";

    public main plugin;

    /**
     * Has a void return type, so it is an ordinary method, not a constructor; it only stores the
     * given reference in plugin.
     */
    public void main(main plugin){
        this.plugin = plugin;
    }

    int shop = 0;
    int skip = 0;
    int ingame = 0;
    /**
     * Holds the players who already voted with /skip; skip counts those same votes and is compared
     * against the online player count.
     */
    List<Player> skipers = new ArrayList<>();
    int dm = 0;
    int starttime = 31;
    int injump = 0;
    int dmtime = 300;

    @Override
    public void onEnable(){
        System.out.println("Plugin JumpWars erfolgreich aktiviert!");
        loadConfig();
        // Passes this plugin instance to the listeners class when it is created.
        new listeners(this);
        Bukkit.getWorld(getConfig().getString("Config.Start.Welt")).setAutoSave(false);
    }

    @Override
    public void onDisable(){
        Bukkit.getWorld(getConfig().getString("Config.Start.Welt")).setAutoSave(false);
        saveConfig();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String cmdlabel, String[] args){
        // Console and command blocks are rejected, because every branch below uses the sender as a
        // Player.
        if(!(sender instanceof Player)){
            sender.sendMessage(prefix + "§6Dieser Befehl kann nur von Spielern ausgeführt werden!");
            return true;
        }
        Player p = (Player)sender;
        // The name and permission checks are combined, so a player without jw.start gets no
        // message at all.
        if(cmd.getName().equalsIgnoreCase("start") && p.hasPermission("jw.start")){
            if(ingame == 0){
                startgame();
            }else{
                p.sendMessage(prefix + "§6Das Spiel hat bereits gestartet!");
            }
        }
        if(cmd.getName().equalsIgnoreCase("shop") && p.hasPermission("jw.shop")){
           Shop();
        }
        // No permission is checked here, so any player may vote, but only while shop equals 1.
        if(cmd.getName().equalsIgnoreCase("skip")){
            if(shop == 1) {
                if(skipers.contains(p)){
                    p.sendMessage(prefix + "§6Du hast bereits für das Überspringen abgestimmt!");
                }else{
                    p.getEffectivePermissions().remove("jw.skip");
                    skip++;
                    Bukkit.broadcastMessage(prefix + "§5" + p.getName() + " §6hat für das Überspringen abgestimmt! (" + skip + "/" + Bukkit.getOnlinePlayers().size() +  ")");
                    skipers.add(p);
                    // The round moves on only once every online player has voted; with 3 players
                    // online, the third vote makes the count 3/3 and calls fight at once.
                    if(skip == Bukkit.getOnlinePlayers().size()){
                        fight();
                    }
                }
            }else{
                p.sendMessage(prefix + "§6Das Spiel befindet sich gerade nicht in einer Shopphase!");
            }
        }
        // Always returns true, so Bukkit never prints the command's usage text, even when nothing
        // happened.
        return true;
    }

    public void loadConfig(){
        // With copyDefaults set, saveConfig writes any default keys missing from the file on disk
        // into it.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public void startgame(){
        // ingame stays above zero from here until Shop lowers it, so a second /start during the
        // countdown or the jump phase is turned away.
        if(ingame==0) {
            ingame++;
            Bukkit.broadcastMessage(prefix + "§6Das Spiel beginnt in 30 Sekunden!");
            Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                @Override
                public void run() {
                    ingame();
                }
            },600);
        }
    }

    public void ingame(){
        injump++;
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
            @Override
            public void run() {
                Shop();
            }
        },9600);
        Bukkit.broadcastMessage(prefix + "§6Das Spiel startet jetzt!");
        for(Player all : Bukkit.getOnlinePlayers()){
            all.sendTitle("§cJumpWars", "§2Das Spiel beginnt!");
        }

        // Ten fixed spawn points, Player1 to Player10, are read from the start world; with more
        // than ten players online, the extra players are not teleported.
        double X1 = getConfig().getDouble("Config.Start.Player1.X");
        double Y1 = getConfig().getDouble("Config.Start.Player1.Y");
        double Z1 = getConfig().getDouble("Config.Start.Player1.Z");
        World w = Bukkit.getWorld(getConfig().getString("Config.Start.Welt"));
        Location loc1 = new Location(w, X1,Y1,Z1);
        double X2 = getConfig().getDouble("Config.Start.Player2.X");
        double Y2 = getConfig().getDouble("Config.Start.Player2.Y");
        double Z2 = getConfig().getDouble("Config.Start.Player2.Z");
        Location loc2 = new Location(w, X2,Y2,Z2);
        double X3 = getConfig().getDouble("Config.Start.Player3.X");
        double Y3 = getConfig().getDouble("Config.Start.Player3.Y");
        double Z3 = getConfig().getDouble("Config.Start.Player3.Z");
        Location loc3 = new Location(w, X3,Y3,Z3);
        double X4 = getConfig().getDouble("Config.Start.Player4.X");
        double Y4 = getConfig().getDouble("Config.Start.Player4.Y");
        double Z4 = getConfig().getDouble("Config.Start.Player4.Z");
        Location loc4 = new Location(w, X4,Y4,Z4);
        double X5 = getConfig().getDouble("Config.Start.Player5.X");
        double Y5 = getConfig().getDouble("Config.Start.Player5.Y");
        double Z5 = getConfig().getDouble("Config.Start.Player5.Z");
        Location loc5 = new Location(w, X5,Y5,Z5);
        double X6 = getConfig().getDouble("Config.Start.Player6.X");
        double Y6 = getConfig().getDouble("Config.Start.Player6.Y");
        double Z6 = getConfig().getDouble("Config.Start.Player6.Z");
        Location loc6 = new Location(w, X6,Y6,Z6);
        double X7 = getConfig().getDouble("Config.Start.Player7.X");
        double Y7 = getConfig().getDouble("Config.Start.Player7.Y");
        double Z7 = getConfig().getDouble("Config.Start.Player7.Z");
        Location loc7 = new Location(w, X7,Y7,Z7);
        double X8 = getConfig().getDouble("Config.Start.Player8.X");
        double Y8 = getConfig().getDouble("Config.Start.Player8.Y");
        double Z8 = getConfig().getDouble("Config.Start.Player8.Z");
        Location loc8 = new Location(w, X8,Y8,Z8);
        double X9 = getConfig().getDouble("Config.Start.Player9.X");
        double Y9 = getConfig().getDouble("Config.Start.Player9.Y");
        double Z9 = getConfig().getDouble("Config.Start.Player9.Z");
        Location loc9 = new Location(w, X9,Y9,Z9);
        double X10 = getConfig().getDouble("Config.Start.Player10.X");
        double Y10 = getConfig().getDouble("Config.Start.Player10.Y");
        double Z10 = getConfig().getDouble("Config.Start.Player10.Z");
        Location loc10 = new Location(w, X10,Y10,Z10);
        List<Location> spawnLocations = new ArrayList<>();
        spawnLocations.add(loc1);
        spawnLocations.add(loc2);
        spawnLocations.add(loc3);
        spawnLocations.add(loc4);
        spawnLocations.add(loc5);
        spawnLocations.add(loc6);
        spawnLocations.add(loc7);
        spawnLocations.add(loc8);
        spawnLocations.add(loc9);
        spawnLocations.add(loc10);
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        int counter = 0;
        // one spawn point per online player
        for(Location loc : spawnLocations){
            // With 4 players online, loc1 to loc4 are used and the loop stops before loc5; players
            // are taken in the order getOnlinePlayers returns them.
            if(counter >= players.size()){
                break;
            }
            players.get(counter).teleport(loc);
            counter++;
        }
    }

    public void Shop(){
        // Lowers the jump and game counters and raises shop, which is the value /skip checks for
        // 1.
        injump--;
        ingame--;
        shop++;
        Bukkit.broadcastMessage(prefix + "§6Die Shopphase endet in 2 Minuten!");
        double x = getConfig().getDouble("Config.Shop.X");
        double y = getConfig().getDouble("Config.Shop.Y");
        double z = getConfig().getDouble("Config.Shop.Z");
        World w = Bukkit.getWorld(getConfig().getString("Config.Shop.Welt"));
        Location loc = new Location(w, x,y,z);
        for(Player all : Bukkit.getOnlinePlayers()){
            all.setGameMode(GameMode.SURVIVAL);
            all.setGameMode(GameMode.ADVENTURE);
            all.teleport(loc);
        }
        // After 40 ticks this task clears every pending task and queues fight again 2360 ticks
        // later, so fight still comes at 40 + 2360 = 2400 ticks, the 2 minutes announced.
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
            @Override
            public void run() {
                Bukkit.getScheduler().cancelAllTasks();
                Bukkit.getScheduler().scheduleSyncDelayedTask(main.this, main.this::fight, 2360);
            }
        },40);
        // This 2400-tick task was queued before the cleanup task runs at tick 40, so that cleanup
        // cancels it; it only fires if the cleanup never runs.
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
            @Override
            public void run() {
                fight();
            }
        },2400);
    }

    public void fight(){
        // Raises dm and lowers shop, which ends /skip voting.
        dm++;
        shop--;
        // Drops the pending shop timer, so a deathmatch started early by /skip is not started a
        // second time when that timer would have run out.
        Bukkit.getScheduler().cancelAllTasks();
        for(Player all: Bukkit.getOnlinePlayers()){
            // 300 ticks gives 15 seconds of resistance and saturation at amplifier 50, matching
            // the 15-second countdown in the broadcast.
            PotionEffect r = new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 300, 50);
            PotionEffect h = new PotionEffect(PotionEffectType.SATURATION, 300, 50);
            double x = getConfig().getDouble("Config.Deathmatch.X");
            double y = getConfig().getDouble("Config.Deathmatch.Y");
            double z = getConfig().getDouble("Config.Deathmatch.Z");
            World w = Bukkit.getWorld(getConfig().getString("Config.Deathmatch.Welt"));
            Location loc = new Location(w, x,y,z);
            all.setGameMode(GameMode.SURVIVAL);
            all.teleport(loc);
            // Any existing resistance or saturation is removed first, so each player starts with
            // the full 15-second effects.
            all.removePotionEffect(PotionEffectType.DAMAGE_RESISTANCE);
            all.removePotionEffect(PotionEffectType.SATURATION);
            all.addPotionEffect(r);
            all.addPotionEffect(h);
        }
        Bukkit.broadcastMessage(prefix + "§6Das Deathmatch beginnt in 15 Sekunden!  Viel Glück!");
    }

    public void gameend(){
        // Clears every pending phase timer so no shop or fight task can run after the game has
        // ended.
        Bukkit.getScheduler().cancelAllTasks();
        PotionEffect r = new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 300, 50);
        PotionEffect h = new PotionEffect(PotionEffectType.SATURATION, 300, 50);
        for(Player all : Bukkit.getOnlinePlayers()){
            double x = getConfig().getDouble("Config.Spawn.X");
            double y = getConfig().getDouble("Config.Spawn.Y");
            double z = getConfig().getDouble("Config.Spawn.Z");
            // The spawn coordinates come from Config.Spawn, but the world is taken from
            // Config.Start.Welt.
            World w = Bukkit.getWorld(getConfig().getString("Config.Start.Welt"));
            Location loc = new Location(w, x,y,z);
            all.teleport(loc);
            all.setGameMode(GameMode.ADVENTURE);
            all.addPotionEffect(r);
            all.addPotionEffect(h);
            all.sendMessage(prefix + "§6Der Server startet in 15 Sekunden neu!");
        }
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
            @Override
            public void run() {
                Bukkit.shutdown();
            }
        },300);
    }

    public void error404(){
        // Unlike gameend and nowinner, no tasks are cancelled and no one is teleported; the server
        // only shuts down 300 ticks later.
        Bukkit.broadcastMessage("§4Error404 Unerwarteter Fehler! Der Server starten in 15 Sekunden neu!");
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
            @Override
            public void run() {
                Bukkit.shutdown();
            }
        },300);
    }

    public void restart(){
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
            @Override
            public void run() {
                // The check runs 200 ticks (10 seconds) after the call; it reacts only when
                // exactly one player is online, so an empty server does not trigger the shutdown.
                if(Bukkit.getOnlinePlayers().size() == 1) {
                    error404();
                }
            }
        },200);
    }

    public void nowinner(){
        // Follows the same steps as gameend, except that a no-winner message is broadcast first,
        // before anyone is moved.
        Bukkit.getScheduler().cancelAllTasks();
        PotionEffect r = new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 300, 50);
        PotionEffect h = new PotionEffect(PotionEffectType.SATURATION, 300, 50);
        Bukkit.broadcastMessage(prefix + "§6Es wurde kein Gewinner bestimmt!");

        for(Player all : Bukkit.getOnlinePlayers()){
            double x = getConfig().getDouble("Config.Spawn.X");
            double y = getConfig().getDouble("Config.Spawn.Y");
            double z = getConfig().getDouble("Config.Spawn.Z");
            World w = Bukkit.getWorld(getConfig().getString("Config.Start.Welt"));
            Location loc = new Location(w, x,y,z);
            all.teleport(loc);
            all.setGameMode(GameMode.ADVENTURE);
            all.addPotionEffect(r);
            all.addPotionEffect(h);
            all.sendMessage(prefix + "§6Der Server startet in 15 Sekunden neu!");
        }
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
            @Override
            public void run() {
                Bukkit.shutdown();
            }
        },300);
    }

}
