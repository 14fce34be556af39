/*
 * Gives each test a fresh server with its own temporary plugins folder, a world named "world" and
 * WorldGuard enabled. The plug-in itself is loaded by the test, through enable() or directly.
 * Helpers plant oaks, make players holding an item, hit blocks, read messages and drops, and
 * advance time. After each test the plug-in is disabled if it is still on, so it saves its pending
 * regrows as a server would.
 */
package at.solmerel.choppabletrees;

import at.solmerel.choppabletrees.events.TreeChopListener;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import example.TreeExample;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A server stand-in with the world "world" and WorldGuard enabled; the plug-in is loaded by each test. */
abstract class ServerTestBase {
    /**
     * JUnit gives every test a new folder, so no config.yml or pending-regrows.yml carries over
     * between tests.
     */
    @TempDir
    Path dir;
    Server server;
    World world;
    WorldGuardPlugin worldGuard;
    ChoppableTrees plugin;

    @BeforeEach
    void startServer() {
        server = new Server(dir.resolve("plugins").toFile());
        world = server.createWorld("world");
        worldGuard = server.enablePlugin("WorldGuard", new WorldGuardPlugin());
    }

    @AfterEach
    void stopServer() {
        // plugin is null when a test never loaded it, and already disabled when the test turned it
        // off itself.
        if (plugin != null && plugin.isEnabled()) {
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    File dataFile(String name) {
        return dir.resolve("plugins/ChoppableTrees").resolve(name).toFile();
    }

    /** Writes the shipped config.yml with the seasons off and the given path, value pairs, then loads the plug-in. */
    ChoppableTrees enable(Object... settings) throws Exception {
        // Starts from the config.yml on the test classpath. The seasons are forced off so that
        // results do not depend on today's date.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getClass().getResource("/config.yml").toURI()));
        config.set("seasons.autumn.enabled", false);
        config.set("seasons.christmas.enabled", false);
        // Reads path and value in pairs, and a null value removes the key. For example,
        // ("axe-damage.IRON_AXE", null) drops the iron axe entry. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(dataFile("config.yml"));
        plugin = (ChoppableTrees) server.loadPlugin();
        return plugin;
    }

    TreeChopListener listener() {
        // Assumes the listener is the first listener the plug-in registered.
        return (TreeChopListener) server.getPluginManager().getListeners(plugin).get(0);
    }

    Map<Block, BlockData> oak(int x, int z) {
        // Plants a five-log oak from y 65 and returns each placed block with its data.
        return TreeExample.plantTree(world, x, 65, z, Material.OAK_LOG, Material.OAK_LEAVES, 5);
    }

    Block block(int x, int y, int z) {
        return world.getBlockAt(x, y, z);
    }

    Player player(Material hand) {
        Player player = new Player(world);
        player.getInventory().setItemInMainHand(new ItemStack(hand, 1));
        return player;
    }

    /** Hits the block until it changes, as a player holding the button would; returns the hits. */
    int chop(Player player, Block target) {
        Material type = target.getType();
        int hits = 0;
        // The cap of 50 ends the loop for a block that never changes. An iron axe on a health-10
        // oak returns 4.
        while (target.getType() == type && hits < 50) {
            server.breakBlock(player, target);
            hits++;
        }
        return hits;
    }

    List<String> seen(Player player) {
        return TreeExample.plain(player.getReceived());
    }

    long count(Material type) {
        return world.getDropped().stream().filter(item -> item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    boolean stands(Map<Block, BlockData> tree) {
        // Compares full block data, so leaf state and log axis must match too, not just the
        // material.
        return tree.entrySet().stream().allMatch(entry -> entry.getKey().getBlockData().equals(entry.getValue()));
    }

    void advanceSeconds(int seconds) {
        // 20 ticks a second plus 400 ticks of slack, so advanceSeconds(0) still moves 400 ticks.
        server.getScheduler().advance(seconds * 20L + 400L);
    }
}
