// Stand-in for the Paper server, written for this project: not the game, only the host part that
// lets a plug-in run. It holds worlds in memory, loads a plug-in from the plugin.yml on the class
// path into plugins/<name>/, fires the events a player's block break or place makes, and advances
// the scheduler's clock.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<World> worlds = new ArrayList<>();

    /** Starts a server whose plug-ins keep their data under pluginsFolder; it becomes Bukkit's server. */
    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    /** Makes an empty world and fires WorldLoadEvent for it. */
    public World createWorld(String name) {
        World world = new World(name);
        worlds.add(world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml on the class path");
            }
            description = new Yaml().load(in);
        }
        Class<?> main = Class.forName(String.valueOf(description.get("main")));
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        return enablePlugin(String.valueOf(description.get("name")), plugin);
    }

    public <T extends JavaPlugin> T enablePlugin(String name, T plugin) {
        plugin.init(name, new File(pluginsFolder, name));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** A player breaks a block: unless a handler cancels the event, it turns to air, with its drops. */
    public boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        // No BlockDropItemEvent is fired for these drops, while the server fires it after a break
        // that drops items.
        if (event.isDropItems()) {
            for (ItemStack drop : block.getDrops(player.getInventory().getItemInMainHand(), player)) {
                block.getWorld().dropItemNaturally(block.getLocation(), drop);
            }
        }
        block.setType(Material.AIR);
        return true;
    }

    /** A player places a block of the given type, unless a handler cancels the event. */
    public boolean placeBlock(Player player, Block block, Material type) {
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        pluginManager.callEvent(event);
        // The block changes only after the handlers have run, so they see the old type. On the
        // server, the block is already placed when BlockPlaceEvent fires, and a cancel puts back
        // the old state.
        if (!event.isCancelled()) {
            block.setType(type);
        }
        return !event.isCancelled();
    }
}
