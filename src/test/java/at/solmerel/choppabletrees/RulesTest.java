/*
 * Tests the rules the jobs rest on. The refusal and leaf tests run through the loaded plug-in. The
 * log scan and TreeData tests call their code directly on bare worlds, without loading the
 * plug-in. The axe and WorldGuard tests call AxeTool and WorldGuardUtils directly, the axe one
 * after loading the plug-in for its config.
 */
package at.solmerel.choppabletrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.solmerel.choppabletrees.data.TreeData;
import at.solmerel.choppabletrees.tools.AxeTool;
import at.solmerel.choppabletrees.utils.TreeUtils;
import at.solmerel.choppabletrees.utils.WorldGuardUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: refusals, the tree scan, leaf ownership, health, axes and WorldGuard. */
class RulesTest extends ServerTestBase {

    @Test
    void staysOutForOtherWorldsMissingPermissionWrongSneakingAndSmallTrees() throws Exception {
        // With these settings a chop needs choppabletrees.use and sneaking.
        enable("require-permission", true, "chop-trigger", "SHIFT");
        World other = server.createWorld("other");
        oak(0, 0);
        oak(20, 0);
        block(40, 65, 0).setType(Material.OAK_LOG);
        block(40, 66, 0).setType(Material.OAK_LOG);
        other.getBlockAt(0, 65, 0).setType(Material.OAK_LOG);
        Player player = player(Material.IRON_AXE);

        player.setSneaking(true);
        // The player sneaks but has no permission, so the plug-in stays out and the break goes
        // through.
        assertTrue(server.breakBlock(player, block(0, 69, 0)));
        player.addPermission("choppabletrees.use");
        player.setSneaking(false);
        // The player has permission but is not sneaking, so the SHIFT trigger leaves the break
        // alone.
        assertTrue(server.breakBlock(player, block(0, 68, 0)));
        player.setSneaking(true);
        // "other" is not in the worlds list.
        assertTrue(server.breakBlock(player, other.getBlockAt(0, 65, 0)));
        // A two-log column is below the default detect.min-logs of 3, so it is not a tree.
        assertTrue(server.breakBlock(player, block(40, 66, 0)));
        // None of the refusals above sends any message.
        assertTrue(player.getReceived().isEmpty());
        assertFalse(server.breakBlock(player, block(20, 66, 0)));
        assertEquals(List.of("Tree Health: 7/10"), seen(player));
    }

    @Test
    void creativeFallDropsNothingAndAxeWearCanBeOff() throws Exception {
        enable("damage-axe-per-chop", false);
        oak(0, 0);
        Player player = player(Material.IRON_AXE);
        player.setGameMode(GameMode.CREATIVE);
        chop(player, block(0, 65, 0));
        assertEquals(Material.OAK_SAPLING, block(0, 65, 0).getType());
        // In creative mode the fall drops nothing, yet the stump is still placed.
        assertTrue(world.getDropped().isEmpty());
        // With damage-axe-per-chop off, the axe never gets item meta.
        assertFalse(player.getInventory().getItemInMainHand().hasItemMeta());
    }

    @Test
    void scanKeepsTheTrunkNearestTheHitWhenBranchesTouch() {
        // Two trunks sit at x 0 and x 3, joined by logs at x 1 and x 2 on y 70.
        World world = new World("scan");
        for (int y = 65; y <= 69; y++) {
            world.getBlockAt(0, y, 0).setType(Material.OAK_LOG);
            world.getBlockAt(3, y, 0).setType(Material.OAK_LOG);
        }
        world.getBlockAt(1, 70, 0).setType(Material.OAK_LOG);
        world.getBlockAt(2, 70, 0).setType(Material.OAK_LOG);

        Set<Block> logs = TreeUtils.getConnectedLogs(world.getBlockAt(0, 66, 0));

        Set<Block> expected = new HashSet<>();
        for (int y = 65; y <= 69; y++) {
            expected.add(world.getBlockAt(0, y, 0));
        }
        expected.add(world.getBlockAt(1, 70, 0));
        // (1,70) is one block from the hit trunk and two from the other, so it is kept. (2,70) is
        // nearer the other trunk and is left out.
        assertEquals(expected, logs);
    }

    @Test
    void virtualLogsBridgeOnlyOverAirAndOnlyForTheSameFamily() {
        World world = new World("scan");
        world.getBlockAt(0, 65, 0).setType(Material.OAK_LOG);
        world.getBlockAt(0, 67, 0).setType(Material.OAK_LOG);
        world.getBlockAt(0, 69, 0).setType(Material.OAK_LOG);
        world.getBlockAt(0, 68, 0).setType(Material.DIRT);
        // The fractional location maps to block (0,66,0), which is air, so this virtual log joins
        // y 65 to y 67.
        TreeUtils.VirtualLog gap = new TreeUtils.VirtualLog(new Location(world, 0.5, 66.2, 0.5), Material.OAK_LOG.createBlockData());
        // Sits where the dirt is, so it cannot bridge, and y 69 is never reached.
        TreeUtils.VirtualLog covered = new TreeUtils.VirtualLog(new Location(world, 0, 68, 0), Material.OAK_LOG.createBlockData());
        // A birch log differs from the oak family, so it is ignored even though it touches the
        // base.
        TreeUtils.VirtualLog birch = new TreeUtils.VirtualLog(new Location(world, 0, 64, 0), Material.BIRCH_LOG.createBlockData());

        TreeUtils.LogScan scan = TreeUtils.getConnectedLogs(world.getBlockAt(0, 65, 0), List.of(gap, covered, birch));

        assertEquals(Set.of(world.getBlockAt(0, 65, 0), world.getBlockAt(0, 67, 0)), scan.logs());
        assertEquals(Set.of(gap), scan.virtualLogs());
    }

    @Test
    void treeTakesOnlyLeavesNearerToItThanToItsNeighbourAndNoPersistentOrDecayingOnes() throws Exception {
        enable();
        oak(0, 0);
        oak(4, 0);
        Leaves persistent = (Leaves) Material.OAK_LEAVES.createBlockData();
        persistent.setDistance(2);
        persistent.setPersistent(true);
        block(-2, 66, 0).setBlockData(persistent, false);
        Leaves decaying = (Leaves) Material.OAK_LEAVES.createBlockData();
        block(0, 66, -2).setBlockData(decaying, false);

        chop(player(Material.IRON_AXE), block(0, 65, 0));

        // (1,67,0) is nearer trunk 0 and goes. (2,67,0) is equally far from both trunks and stays.
        // (3,67,0) belongs to the neighbour. The persistent leaf and the fresh leaf placed without
        // a distance are not taken.
        assertEquals(List.of(Material.AIR, Material.OAK_LEAVES, Material.OAK_LEAVES, Material.OAK_LEAVES, Material.OAK_LEAVES),
                List.of(block(1, 67, 0).getType(), block(2, 67, 0).getType(), block(3, 67, 0).getType(),
                        block(-2, 66, 0).getType(), block(0, 66, -2).getType()));
    }

    @Test
    void treeHealthIsKeptPerBlockAndNeverHealsOrDropsBelowZero() {
        World world = new World("health");
        Location key = new Location(world, 3, 65, 3);
        // 10 - 3 = 7.
        assertEquals(7, TreeData.damageTree(key, 10, 3));
        // Another point inside the same block hits the same record. Negative damage does not heal
        // it.
        assertEquals(7, TreeData.damageTree(new Location(world, 3.9, 65.5, 3.1), 10, -5));
        // A different world is a separate record, so zero damage leaves full health.
        assertEquals(10, TreeData.damageTree(new Location(new World("other"), 3, 65, 3), 10, 0));
        // Huge damage stops at 0 instead of wrapping around.
        assertEquals(0, TreeData.damageTree(key, 10, Integer.MAX_VALUE));
        TreeData.resetTree(key);
        // After a reset, a negative maximum still gives 0 rather than a negative health.
        assertEquals(0, TreeData.damageTree(key, -4, 1));
        // The store is static, so it is cleared to keep other tests clean.
        TreeData.clear();
    }

    @Test
    void axeDamageComesFromTheMaterialThenTheUpperCaseNameElseOne() throws Exception {
        // Setting IRON_AXE to null removes that key, so iron axes fall back to the name or to 1.
        enable("axe-damage.IRON_AXE", null, "axe-damage.LUMBER AXE", 7, "axe-damage.GOLDEN_AXE", -2);
        // "Lumber Axe" upper-cased matches "LUMBER AXE", giving 7.
        assertEquals(7, AxeTool.getAxeDamage(named(Material.IRON_AXE, "Lumber Axe")));
        // NETHERITE_AXE has its own entry, 5, and the material entry wins over the name.
        assertEquals(5, AxeTool.getAxeDamage(named(Material.NETHERITE_AXE, "LUMBER AXE")));
        assertEquals(1, AxeTool.getAxeDamage(new ItemStack(Material.IRON_AXE, 1)));
        // A negative setting gives 0.
        assertEquals(0, AxeTool.getAxeDamage(new ItemStack(Material.GOLDEN_AXE, 1)));
        assertEquals(1, AxeTool.getAxeDamage(null));
        // The name alone does not make a stick an axe.
        assertFalse(AxeTool.isAxe(named(Material.STICK, "LUMBER AXE")));
        assertTrue(AxeTool.isAxe(new ItemStack(Material.COPPER_AXE, 1)));
    }

    private static ItemStack named(Material type, String name) {
        ItemStack item = new ItemStack(type, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void worldGuardDeniesInsideRegionsUnlessBypassedAndOnErrors() {
        Player player = player(Material.IRON_AXE);
        Location inside = new Location(world, 5, 70, 5);
        // The denied box spans x and z 0 to 9 and y 60 to 80.
        worldGuard.denyBuild(world, 0, 60, 0, 9, 80, 9);
        assertFalse(WorldGuardUtils.canBuildHere(player, inside));
        assertTrue(WorldGuardUtils.canBuildHere(player, new Location(world, 10, 70, 5)));
        assertTrue(WorldGuardUtils.canBuildHere(player, new Location(server.createWorld("other"), 5, 70, 5)));
        // A null player is allowed.
        assertTrue(WorldGuardUtils.canBuildHere(null, inside));
        // A player with no world is refused, even outside the region.
        assertFalse(WorldGuardUtils.canBuildHere(new Player(null), new Location(world, 10, 70, 5)));
        worldGuard.addBypass(player);
        assertTrue(WorldGuardUtils.canBuildHere(player, inside));
    }
}
