/*
 * Holds end-to-end tests of the plug-in's jobs. Each test loads the plug-in on the fresh server
 * from ServerTestBase, plants oaks, and breaks or places blocks as players. It then checks three
 * things: the chat lines the player got, the blocks and drops left in the world, and the
 * pending-regrows.yml file. Time passes only through the scheduler, which the tests advance by
 * ticks.
 */
package at.solmerel.choppabletrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.TreeExample;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The jobs the plug-in must do, each run as the server runs it. */
class JobsTest extends ServerTestBase {

    @Test
    void job1StartsFromPluginYmlWritesConfigAndSavesOnDisable() throws Exception {
        // Loads the plug-in directly instead of through enable(), so no config.yml exists
        // beforehand. The assert proves the plug-in writes one itself.
        plugin = (ChoppableTrees) server.loadPlugin();
        assertTrue(dataFile("config.yml").isFile());
        assertEquals(plugin, server.getPluginManager().getPlugin("ChoppableTrees"));

        oak(0, 0);
        Player player = player(Material.IRON_AXE);
        server.breakBlock(player, block(0, 65, 0));
        // One iron-axe hit takes 3 from the oak's health of 10.
        assertEquals(List.of("Tree Health: 7/10"), seen(player));

        server.getPluginManager().disablePlugin(plugin);
        // The file is written on disable even though no tree has fallen.
        assertTrue(dataFile("pending-regrows.yml").isFile());
    }

    @Test
    void job2HitsOnAnyLogLowerTheTreesSharedHealth() throws Exception {
        enable();
        oak(0, 0);
        Player player = player(Material.IRON_AXE);
        // A counted hit is expected to return false, and the log stays, as the check on (0,65,0)
        // below confirms.
        assertFalse(server.breakBlock(player, block(0, 65, 0)));
        player.addPermission("choppabletrees.fast");
        // This hit lands on a higher log of the same tree. With choppabletrees.fast it takes 6, so
        // the shared health goes from 7 to 1.
        server.breakBlock(player, block(0, 68, 0));

        assertEquals(List.of("Tree Health: 7/10", "Tree Health: 1/10"), seen(player));
        assertEquals(Material.OAK_LOG, block(0, 65, 0).getType());
        // Two hits cost two points of axe durability, because damage-axe-per-chop defaults to
        // true.
        assertEquals(2, player.getInventory().getItemInMainHand().getItemMeta().getDamage());
    }

    @Test
    void job3RefusesWithoutAxeInDeniedRegionsAndForTreesPartlyProtected() throws Exception {
        enable();
        oak(0, 0);
        Player player = player(Material.STICK);
        // Without an axe the break is expected to go through, with only a message.
        assertTrue(server.breakBlock(player, block(0, 69, 0)));
        assertEquals(List.of("You need an axe to chop this tree!"), seen(player));

        Player chopper = player(Material.IRON_AXE);
        // Only one leaf of the tree lies in this region. That alone makes the plug-in refuse the
        // whole tree and leave the leaf standing.
        worldGuard.denyBuild(world, 2, 67, 2, 2, 67, 2);
        assertTrue(server.breakBlock(chopper, block(0, 68, 0)));
        assertEquals(List.of("Part of this tree is inside a protected region!"), seen(chopper));
        assertEquals(Material.OAK_LEAVES, block(2, 67, 2).getType());

        worldGuard.denyBuild(world, 0, 65, 0, 0, 65, 0);
        server.breakBlock(chopper, block(0, 65, 0));
        // This time the hit log itself is inside a denied region, which gives a different message.
        // Index 1 skips the earlier message.
        assertEquals("You can't chop trees in this region!", seen(chopper).get(1));
    }

    @Test
    void job4FallingTreeTakesItsOwnPartsAndLeavesAStump() throws Exception {
        enable();
        Map<Block, BlockData> tree = oak(0, 0);
        Map<Block, BlockData> neighbour = oak(6, 0);
        block(1, 65, 0).setType(Material.COCOA);
        block(-1, 65, 0).setType(Material.BEE_NEST);
        block(-3, 66, 0).setType(Material.VINE);
        block(-3, 65, 0).setType(Material.VINE);
        Player player = player(Material.IRON_AXE);

        // An iron axe takes health from 10 to 7, 4, 1 and then 0, so four hits fell the tree.
        assertEquals(4, chop(player, block(0, 66, 0)));

        // Messages 0 to 3 are the health lines, and message 4 reports the fall.
        assertEquals("Tree fell! Regrowing soon...", seen(player).get(4));
        assertEquals(Material.OAK_SAPLING, block(0, 65, 0).getType());
        tree.keySet().stream().filter(b -> b.getY() > 65).forEach(b -> assertEquals(Material.AIR, b.getType(), b.toString()));
        assertTrue(stands(neighbour));
        // The cocoa on the trunk and the vines hanging from the crown go with the tree. The bee
        // nest beside the trunk stays.
        assertEquals(List.of(Material.AIR, Material.BEE_NEST, Material.AIR, Material.AIR),
                List.of(block(1, 65, 0).getType(), block(-1, 65, 0).getType(), block(-3, 66, 0).getType(), block(-3, 65, 0).getType()));
        // The trunk has five logs, and the stump replaces the bottom one, so four logs drop.
        assertEquals(4, count(Material.OAK_LOG));
        // The planted map holds five logs plus the leaves. Every leaf of the felled tree drops,
        // and none of the neighbour's leaves do.
        assertEquals(tree.size() - 5, count(Material.OAK_LEAVES));
        assertEquals(2, count(Material.VINE));
        assertEquals(1, YamlConfiguration.loadConfiguration(dataFile("pending-regrows.yml")).getConfigurationSection("jobs").getKeys(false).size());
    }

    @Test
    void job5LogsTheSamePlayerBrokeRecentlyCountOnce() throws Exception {
        enable();
        Map<Block, BlockData> tree = oak(0, 0);
        Map<Block, BlockData> other = oak(20, 0);
        Player player = player(Material.STICK);
        Player stranger = player(Material.STICK);
        // Both bottom logs are broken by hand with a stick. The first is broken by the player who
        // later chops, the second by someone else.
        server.breakBlock(player, block(0, 65, 0));
        server.breakBlock(stranger, block(20, 65, 0));
        player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE, 1));

        chop(player, block(0, 66, 0));
        chop(player, block(20, 66, 0));

        // The player's own recent break still counts as part of their tree, so the stump goes at
        // the original base, y 65.
        assertEquals(Material.OAK_SAPLING, block(0, 65, 0).getType());
        assertEquals(Material.AIR, block(0, 66, 0).getType());
        // The stranger's break does not count. That tree is judged to start at y 66, so its stump
        // goes there and y 65 stays air.
        assertEquals(Material.AIR, block(20, 65, 0).getType());
        assertEquals(Material.OAK_SAPLING, block(20, 66, 0).getType());

        // 120 seconds matches the default regrow-seconds for oak.
        advanceSeconds(120);
        assertTrue(stands(tree));
        other.remove(block(20, 65, 0));
        assertTrue(stands(other));
        // The regrow puts back only what the tree counted. The stranger's broken base log
        // therefore stays missing.
        assertEquals(Material.AIR, block(20, 65, 0).getType());
    }

    @Test
    void job6TreeRegrowsBottomUpAsItStoodWithFreshHealth() throws Exception {
        enable("logs.OAK_LOG.regrow-seconds", 1);
        Map<Block, BlockData> tree = oak(0, 0);
        Player player = player(Material.IRON_AXE);
        chop(player, block(0, 67, 0));

        List<Integer> logsBack = new ArrayList<>();
        // On each tick, n counts the logs back from the bottom. The loop also checks that nothing
        // above the block after them has appeared. For example, with n = 2 the logs at 65 and 66
        // are back and 68 and 69 must still be air.
        for (int tick = 0; tick < 200 && !stands(tree); tick++) {
            server.getScheduler().advance(1);
            int n = 0;
            while (n < 5 && block(0, 65 + n, 0).getType() == Material.OAK_LOG) {
                n++;
            }
            for (int y = 66 + n; y < 70; y++) {
                assertEquals(Material.AIR, block(0, y, 0).getType());
            }
            if (logsBack.isEmpty() || logsBack.get(logsBack.size() - 1) != n) {
                logsBack.add(n);
            }
        }
        server.getScheduler().advance(5);
        assertTrue(stands(tree));
        // Each count from no logs to all five is seen in turn, so the trunk regrows one block at a
        // time from the bottom.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), logsBack);
        // After the last regrow, the file holds no keys at all.
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("pending-regrows.yml")).getKeys(false).isEmpty());
        server.breakBlock(player, block(0, 67, 0));
        // One hit after the regrow shows 7/10 again, so the tree's health was reset.
        assertEquals("Tree Health: 7/10", seen(player).get(seen(player).size() - 1));
    }

    @Test
    void job7RegrowingTreeAndStumpAreProtected() throws Exception {
        enable();
        oak(0, 0);
        Player player = player(Material.IRON_AXE);
        chop(player, block(0, 65, 0));
        // The stump, the top log and a leaf of the felled tree are all guarded while it regrows.
        assertTrue(listener().getProtectedLocations().containsAll(List.of(
                new Location(world, 0, 65, 0), new Location(world, 0, 69, 0), new Location(world, 2, 67, 2))));

        assertFalse(server.breakBlock(player, block(0, 65, 0)));
        assertFalse(server.placeBlock(player, block(0, 67, 0), Material.DIRT));
        // A block away from the tree can still be placed.
        assertTrue(server.placeBlock(player, block(5, 67, 0), Material.DIRT));
        List<String> seen = seen(player);
        assertEquals(List.of("The tree stump cannot be broken!", "The tree is regrowing!"), seen.subList(seen.size() - 2, seen.size()));

        player.addPermission("choppabletrees.bypassstump");
        // The bypass permission lets the stump be broken. The regrow still finishes, and the
        // guarded set then empties.
        assertTrue(server.breakBlock(player, block(0, 65, 0)));
        advanceSeconds(120);
        assertTrue(listener().getProtectedLocations().isEmpty());
    }

    @Test
    void job8PendingRegrowsSurviveARestartAndWaitForTheirWorld() throws Exception {
        enable();
        Map<Block, BlockData> tree = oak(0, 0);
        chop(player(Material.IRON_AXE), block(0, 65, 0));
        server.getPluginManager().disablePlugin(plugin);

        YamlConfiguration pending = YamlConfiguration.loadConfiguration(dataFile("pending-regrows.yml"));
        // Spoils one saved job so that it cannot load. The other job must still survive the
        // restart.
        pending.set("jobs.broken.world-id", "not-a-uuid");
        pending.save(dataFile("pending-regrows.yml"));
        List<String> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Captures the warnings logged under this name while the restarted plug-in loads.
        Logger.getLogger("ChoppableTrees").addHandler(handler);

        // A new server on the same plugins folder acts as the restart. Its world "world" does not
        // exist yet.
        Server restarted = new Server(dir.resolve("plugins").toFile());
        server = restarted;
        plugin = (ChoppableTrees) restarted.loadPlugin();
        Logger.getLogger("ChoppableTrees").removeHandler(handler);
        assertTrue(warnings.stream().anyMatch(w -> w.startsWith("Could not load pending regrow 'broken'")));
        // 3000 ticks is 150 seconds, longer than the 120-second regrow. The job must therefore
        // wait for its world rather than run or be lost.
        restarted.getScheduler().advance(3000);
        World reloaded = restarted.createWorld("world");
        advanceSeconds(120);
        // The planted blocks belong to the old world, so they are compared by their coordinates in
        // the reloaded one.
        tree.forEach((block, data) -> assertEquals(data, reloaded.getBlockAt(block.getX(), block.getY(), block.getZ()).getBlockData()));
    }

    @Test
    void job9SeasonsShedOrangeLeavesDelayRegrowAndDropPresents() throws Exception {
        // Both seasons are set to the current month, so the test behaves the same whatever the
        // date.
        int month = LocalDate.now().getMonthValue();
        enable("seasons.autumn.enabled", true, "seasons.autumn.months", List.of(month),
                "seasons.christmas.enabled", true, "seasons.christmas.months", List.of(month),
                "logs.OAK_LOG.regrow-seconds", 0, "logs.OAK_LOG.health", 1);
        Player player = player(Material.IRON_AXE);
        Map<Block, BlockData> tree = oak(0, 0);
        long before = System.currentTimeMillis();
        server.breakBlock(player, block(0, 65, 0));
        ConfigurationSection job = YamlConfiguration.loadConfiguration(dataFile("pending-regrows.yml")).getConfigurationSection("jobs");
        long dueAt = job.getLong(job.getKeys(false).iterator().next() + ".due-at", 0);
        // Even with no regrow time, the due time is 1750 ms after the fall, give or take the time
        // the call took.
        assertTrue(dueAt >= before + 1750 && dueAt <= System.currentTimeMillis() + 1750);
        // Checks that orange dust was shown on the fall.
        assertTrue(world.getParticles().stream().anyMatch(effect -> effect.particle() == Particle.DUST
                && effect.data() instanceof Particle.DustOptions dust && dust.color().equals(Color.fromRGB(255, 110, 10))));

        for (int fell = 1; fell < 100; fell++) {
            // advanceSeconds(0) still runs 400 ticks, which is enough for the delayed regrow to
            // finish before the next fall.
            advanceSeconds(0);
            assertTrue(stands(tree));
            server.breakBlock(player, block(0, 65, 0));
        }
        long presents = world.getDropped().stream().filter(item -> item.getType() == Material.PLAYER_HEAD
                && item.getItemMeta().getDisplayName().endsWith("Christmas Present")).count();
        // Over 100 falls some presents must drop but fewer than half, so a present comes by chance
        // rather than on every fall.
        assertTrue(presents > 0 && presents < 50, presents + " presents in 100 falls");
    }

    @Test
    void job10BambooNetherStemsAndMangrovesFall() throws Exception {
        enable();
        Player player = player(Material.IRON_AXE);
        block(0, 64, 0).setType(Material.GRASS_BLOCK);
        block(0, 65, 0).setType(Material.BAMBOO);
        block(0, 66, 0).setType(Material.BAMBOO);
        chop(player, block(0, 66, 0));
        // Bamboo counts as a tree: its base becomes a bamboo sapling and the stalk above goes.
        assertEquals(List.of(Material.BAMBOO_SAPLING, Material.AIR), List.of(block(0, 65, 0).getType(), block(0, 66, 0).getType()));

        Map<Block, BlockData> crimson = TreeExample.plantTree(world, 10, 65, 0, Material.CRIMSON_STEM, Material.NETHER_WART_BLOCK, 5);
        block(12, 67, 0).setType(Material.SHROOMLIGHT);
        chop(player, block(10, 65, 0));
        crimson.keySet().stream().filter(b -> b.getY() > 65).forEach(b -> assertEquals(Material.AIR, b.getType(), b.toString()));
        // The shroomlight beside the crimson crown falls with the tree and drops once.
        assertEquals(1, count(Material.SHROOMLIGHT));

        // The trunk starts at y 66, above a row of roots on mud, so the roots sit under and beside
        // the trunk.
        Map<Block, BlockData> mangrove = TreeExample.plantTree(world, 20, 66, 0, Material.MANGROVE_LOG, Material.MANGROVE_LEAVES, 5);
        for (int x = 19; x <= 21; x++) {
            block(x, 64, 0).setType(Material.MUD);
            block(x, 65, 0).setType(Material.MANGROVE_ROOTS);
        }
        chop(player, block(20, 66, 0));
        // The roots at the sides are removed, and the propagule stump takes the trunk's lowest
        // block.
        assertEquals(List.of(Material.AIR, Material.AIR, Material.MANGROVE_PROPAGULE),
                List.of(block(19, 65, 0).getType(), block(21, 65, 0).getType(), block(20, 66, 0).getType()));
        assertEquals(3, count(Material.MANGROVE_ROOTS));
        advanceSeconds(120);
        assertTrue(stands(mangrove));
        // The regrow also puts back a side root.
        assertEquals(Material.MANGROVE_ROOTS, block(21, 65, 0).getType());
    }
}
