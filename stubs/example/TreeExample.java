// Example host, part of the server stand-in: it does the server's part for one oak tree. It loads
// the plug-in from plugin.yml, has a player chop the tree until it falls, lets the regrow time pass
// and checks that the tree stands again. Nothing in it is needed by the plug-in itself.
package example;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class TreeExample {
    private TreeExample() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("target/example-server/plugins"));
        World world = server.createWorld("world");
        JavaPlugin plugin = server.loadPlugin();
        System.out.println("Enabled " + plugin.getName() + ", data folder " + plugin.getDataFolder());

        Map<Block, BlockData> tree = plantTree(world, 0, 65, 0, Material.OAK_LOG, Material.OAK_LEAVES, 5);
        Player player = new Player(world);
        player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE, 1));

        Block trunk = world.getBlockAt(0, 65, 0);
        int hits = 0;
        while (trunk.getType() == Material.OAK_LOG && hits < 100) {
            server.breakBlock(player, trunk);
            hits++;
        }
        plain(player.getReceived()).forEach(line -> System.out.println("Player sees: " + line));
        Map<Material, Integer> dropped = new TreeMap<>();
        world.getDropped().forEach(item -> dropped.merge(item.getType(), item.getAmount(), Integer::sum));
        System.out.println("After " + hits + " hits the trunk base is " + trunk.getType() + "; dropped: " + dropped);

        int regrowSeconds = plugin.getConfig().getInt("logs.OAK_LOG.regrow-seconds", 120);
        server.getScheduler().advance(regrowSeconds * 20L + 1200L);
        long standing = tree.entrySet().stream().filter(entry -> entry.getKey().getBlockData().equals(entry.getValue())).count();
        System.out.println("After " + regrowSeconds + " seconds " + standing + " of " + tree.size() + " tree blocks stand again"
                + (standing == tree.size() ? ": the tree has regrown." : "."));

        server.getPluginManager().disablePlugin(plugin);
        System.out.println("Disabled; pending-regrows.yml saved: " + new File(plugin.getDataFolder(), "pending-regrows.yml").isFile());
    }

    /**
     * Plants a tree of the given height on grass with its base log at x, y, z: a trunk, and a canopy
     * of two wide layers and two narrow ones around its top. Leaves get the distance to the nearest
     * log, as the game sets it. Returns each block of the tree with its data.
     */
    public static Map<Block, BlockData> plantTree(World world, int x, int y, int z, Material log, Material canopy, int height) {
        Map<Block, BlockData> tree = new LinkedHashMap<>();
        world.getBlockAt(x, y - 1, z).setType(Material.GRASS_BLOCK);
        int top = y + height - 1;
        for (int dy = top - 3; dy <= top + 1; dy++) {
            int radius = dy <= top - 2 ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockData data = canopy.createBlockData();
                    if (data instanceof Leaves leaves) {
                        leaves.setDistance(Math.min(7, Math.abs(dx) + Math.abs(dz) + Math.max(0, dy - top)));
                    }
                    Block block = world.getBlockAt(x + dx, dy, z + dz);
                    block.setBlockData(data, false);
                    tree.put(block, data);
                }
            }
        }
        for (int dy = y; dy <= top; dy++) {
            Block block = world.getBlockAt(x, dy, z);
            block.setType(log);
            tree.put(block, block.getBlockData());
        }
        return tree;
    }

    /** The plug-in's lines without their colour codes. */
    public static List<String> plain(List<String> lines) {
        return lines.stream().map(line -> line.replaceAll("\u00a7.", "")).toList();
    }
}
