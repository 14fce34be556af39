/*
 * Turns axe hits on configured logs into damage against a shared tree health, and when that health
 * runs out it fells the whole tree and schedules its regrowth. Each hit scans the connected logs,
 * which can include logs the same player broke normally a moment earlier, then claims the leaves,
 * mangrove roots and attachments that lie nearer to those logs than to any other log of the
 * family. A felled tree becomes a PendingRegrow of block snapshots, stored as offsets from its
 * lowest log, written to a YAML file and handed to the server scheduler. While the job waits,
 * every block of its area is reference-counted as protected, and breaks and placements there are
 * cancelled, except that holders of a bypass permission may break stumps. When the delay ends the
 * snapshots are replayed in stages, then the area is released, the tree's health record is reset
 * and the job is removed from the file; jobs loaded at construction run only after
 * resumePendingRegrows or a matching world load schedules them.
 */
package at.solmerel.choppabletrees.events;

import at.solmerel.choppabletrees.ChoppableTrees;
import at.solmerel.choppabletrees.data.TreeData;
import at.solmerel.choppabletrees.tools.AxeTool;
import at.solmerel.choppabletrees.utils.TreeUtils;
import at.solmerel.choppabletrees.utils.WorldGuardUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Break events pass through three handlers here: onTreeBreak at NORMAL handles chops,
 * onProtectedBlockBreak at HIGH guards regrowing areas, and onNormalLogBreak at MONITOR records
 * ordinary log breaks.
 */
public class TreeChopListener implements Listener {

    private final ChoppableTrees plugin;
    /**
     * Counts, for each block location, how many scheduled regrows cover it; a block stays
     * protected while its count is above zero, so two overlapping regrow areas release a shared
     * block only after both have finished. Keys always pass through blockLoc so that equal block
     * coordinates give equal keys, and compound updates also lock the map explicitly.
     */
    private final Map<Location, Integer> protectedLocationCounts = Collections.synchronizedMap(new HashMap<>());
    /**
     * Normal log breaks inside the configured time window, oldest first; purgeOldRecentBreaks
     * trims it before each read or append, and removeUsedRecentBreaks consumes the entries that a
     * felled tree used as virtual logs.
     */
    private final Deque<RecentLogBreak> recentLogBreaks = new ArrayDeque<>();
    /**
     * Felled trees waiting to regrow, keyed by job id in insertion order; savePendingRegrows
     * writes this whole map to disk, and a job leaves it only in finishRegrow.
     */
    private final Map<String, PendingRegrow> pendingRegrows = new LinkedHashMap<>();
    /**
     * Ids of jobs that already have a scheduler task in this server run, so resumePendingRegrows
     * and onWorldLoad never schedule the same job twice.
     */
    private final Set<String> scheduledRegrows = new HashSet<>();
    private final File pendingRegrowsFile;

    public TreeChopListener(ChoppableTrees plugin) {
        this.plugin = plugin;
        this.pendingRegrowsFile = new File(plugin.getDataFolder(), "pending-regrows.yml");
        // This only fills pendingRegrows; nothing is scheduled or protected until
        // resumePendingRegrows or onWorldLoad runs.
        loadPendingRegrows();
    }

    /**
     * Schedules each loaded job whose world can be found; jobs for worlds that are not loaded yet
     * are skipped here and picked up by onWorldLoad. It iterates over a copy of the live job
     * store.
     */
    public void resumePendingRegrows() {
        for (PendingRegrow job : new ArrayList<>(pendingRegrows.values())) {
            schedulePendingRegrow(job);
        }
    }

    /**
     * Public entry point that writes the current job map to the pending-regrows file immediately.
     */
    public void savePendingRegrowsNow() {
        savePendingRegrows();
    }

    /**
     * The six face neighbours, used by the flood fills and by the scans for blocks touching a log
     * or leaf.
     */
    private static final int[][] CARDINAL_DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Absolute block coordinates, used as value keys in the sets and maps of the ownership scans.
     */
    private record BlockPos(int x, int y, int z) {
        Location toLocation(World world) {
            return new Location(world, x, y, z);
        }
    }

    /**
     * Offset of a stump or preserved block from a job's base block, with no block data.
     */
    private record RelativePos(int x, int y, int z) {
        Location toLocation(Location baseLoc) {
            return new Location(baseLoc.getWorld(), baseLoc.getBlockX() + x, baseLoc.getBlockY() + y, baseLoc.getBlockZ() + z);
        }
    }

    /**
     * Offset from a job's base block together with the block data to restore there. The compact
     * constructor clones the data, so later changes to the source BlockData never alter the stored
     * snapshot.
     */
    private record RelativeBlock(int x, int y, int z, BlockData data) {
        RelativeBlock {
            data = data.clone();
        }

        Location toLocation(Location baseLoc) {
            return new Location(baseLoc.getWorld(), baseLoc.getBlockX() + x, baseLoc.getBlockY() + y, baseLoc.getBlockZ() + z);
        }
    }

    /**
     * A log that was broken normally rather than chopped, remembered so that a later chop by the
     * same player can count it as a virtual log of the tree.
     */
    private record RecentLogBreak(
            UUID playerId,
            UUID worldId,
            BlockPos pos,
            BlockData data,
            long brokenAtMillis
    ) {
        RecentLogBreak {
            data = data.clone();
        }
    }

    /**
     * Cocoa, propagules, vines and hanging moss fall with the tree, while bee nests stay in place
     * but are still checked for build rights and protected during the regrow.
     */
    private record AttachmentScan(Set<Block> removable, Set<Block> preservedBeeNests) {}

    /**
     * Holds everything needed to rebuild one felled tree, even after a restart: the world id with
     * its name as a second lookup, the base block that all offsets are measured from, the tree-key
     * block whose health is reset at the end, the stump material, the due time in epoch
     * milliseconds, and the snapshot lists.
     */
    private record PendingRegrow(
            String id,
            UUID worldId,
            String worldName,
            BlockPos base,
            BlockPos treeKey,
            Material stumpBlock,
            long dueAtMillis,
            List<RelativeBlock> logs,
            List<RelativeBlock> leaves,
            List<RelativeBlock> roots,
            List<RelativeBlock> attachments,
            Set<RelativePos> stumps,
            Set<RelativePos> preservedBlocks
    ) {}

    private boolean isBamboo(Material type) {
        return type == Material.BAMBOO;
    }

    private boolean canBuild(Player player, Location loc) {
        return WorldGuardUtils.canBuildHere(player, loc);
    }

    /**
     * Copies only the integer block coordinates, so locations with fractional parts or a view
     * direction become equal keys for the protection map and the stump set.
     */
    private static Location blockLoc(Block block) {
        return new Location(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    private static Location blockLoc(Location loc) {
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    private static BlockPos blockPos(Block block) {
        return new BlockPos(block.getX(), block.getY(), block.getZ());
    }

    private static BlockPos blockPos(Location loc) {
        return new BlockPos(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Uses the month of the server's default-zone date and returns false while the feature is
     * disabled; with months 10 and 11 configured, a chop in October returns true.
     */
    public boolean isAutumn() {
        if (!plugin.isAutumnEnabled()) return false;
        int m = LocalDate.now().getMonthValue();
        return plugin.getAutumnMonths().contains(m);
    }

    public boolean isChristmas() {
        if (!plugin.isXmasEnabled()) return false;
        int m = LocalDate.now().getMonthValue();
        return plugin.getXmasMonths().contains(m);
    }

    /**
     * Nether stems use wart blocks and shroomlights as their canopy. Unknown families get an empty
     * set, so collectOwnedCanopy finds no leaves, and whether such a tree can still fall depends
     * on the configured minimum leaf count.
     */
    private static Set<Material> getCanopyTypes(Material logType) {
        return switch (TreeUtils.normalizedLogFamily(logType)) {
            case "OAK_LOG" -> Set.of(Material.OAK_LEAVES, Material.AZALEA_LEAVES, Material.FLOWERING_AZALEA_LEAVES);
            case "SPRUCE_LOG" -> Set.of(Material.SPRUCE_LEAVES);
            case "BIRCH_LOG" -> Set.of(Material.BIRCH_LEAVES);
            case "JUNGLE_LOG" -> Set.of(Material.JUNGLE_LEAVES);
            case "ACACIA_LOG" -> Set.of(Material.ACACIA_LEAVES);
            case "DARK_OAK_LOG" -> Set.of(Material.DARK_OAK_LEAVES);
            case "CHERRY_LOG" -> Set.of(Material.CHERRY_LEAVES);
            case "MANGROVE_LOG" -> Set.of(Material.MANGROVE_LEAVES);
            case "PALE_OAK_LOG" -> Set.of(Material.PALE_OAK_LEAVES);
            case "CRIMSON_STEM" -> Set.of(Material.NETHER_WART_BLOCK, Material.SHROOMLIGHT);
            case "WARPED_STEM" -> Set.of(Material.WARPED_WART_BLOCK, Material.SHROOMLIGHT);
            default -> Set.of();
        };
    }

    /**
     * Runs for every break of a block whose type has a log config. Each early return leaves the
     * vanilla break untouched; the event is cancelled, and the hit turned into damage, only after
     * every check passes.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTreeBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();

        String worldName = block.getWorld().getName();
        if (!plugin.isWorldEnabled(worldName)) {
            return;
        }

        // Blocks inside a regrowing tree are not treated as a new tree; onProtectedBlockBreak,
        // which runs later at HIGH priority, handles them.
        if (isProtected(blockLoc(block))) {
            return;
        }

        if (plugin.isRequirePermission() && !player.hasPermission("choppabletrees.use")) {
            return;
        }

        ChoppableTrees.ChopTrigger trigger = plugin.getChopTrigger();
        boolean sneaking = player.isSneaking();
        // SHIFT requires sneaking, NO_SHIFT forbids it, and any other trigger accepts both.
        if (trigger == ChoppableTrees.ChopTrigger.SHIFT && !sneaking) return;
        if (trigger == ChoppableTrees.ChopTrigger.NO_SHIFT && sneaking) return;

        Material material = block.getType();
        ChoppableTrees.LogConfig conf = plugin.getLogConfig(material);
        if (conf == null) {
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (!AxeTool.isAxe(held)) {
            player.sendActionBar(ChatColor.RED + "You need an axe to chop this tree!");
            return;
        }

        // Drops are computed with a copy of the axe taken before this hit's durability damage is
        // applied.
        ItemStack lootTool = held.clone();
        // No items drop in creative mode, or when the event's drop flag has already been turned
        // off.
        boolean dropItems = event.isDropItems() && player.getGameMode() != GameMode.CREATIVE;

        if (!WorldGuardUtils.canBuildHere(player, block.getLocation())) {
            player.sendActionBar(ChatColor.RED + "You can't chop trees in this region!");
            return;
        }

        // Logs this player broke normally within the window, at spots that are now air, go to the
        // connected-log scan as candidates, so a tree that was partly cut by hand can still be
        // found whole.
        List<TreeUtils.VirtualLog> recentVirtualCandidates = getRecentVirtualLogs(player, material);
        TreeUtils.LogScan logScan = TreeUtils.getConnectedLogs(block, recentVirtualCandidates);
        Set<Block> logs = logScan.logs();
        Set<TreeUtils.VirtualLog> missingLogs = logScan.virtualLogs();

        Set<Block> roots = TreeUtils.normalizedLogFamily(material).equals("MANGROVE_LOG")
                ? collectOwnedMangroveRoots(logs, missingLogs, material)
                : Set.of();
        // Leaves are collected before attachments because the attachment scan also looks around
        // the claimed leaves.
        Set<Block> foundLeaves = collectOwnedCanopy(logs, missingLogs, getCanopyTypes(material), material);
        AttachmentScan attachmentScan = collectAttachments(logs, missingLogs, foundLeaves);
        Set<Block> attachments = attachmentScan.removable();
        Set<Block> preservedBeeNests = attachmentScan.preservedBeeNests();
        int leafCount = foundLeaves.size();
        // Height spans both standing and virtual logs, so a trunk from Y 64 to 70 counts as 7 tall
        // even if its bottom log was already broken by hand.
        int minY = getMinY(logs, missingLogs, block.getY());
        int maxY = getMaxY(logs, missingLogs, block.getY());
        int treeTotalHeight = (maxY - minY) + 1;
        // The key block is the same for every hit on one tree, because getTreeKeyLocation picks it
        // by a fixed order.
        Location treeKeyLoc = getTreeKeyLocation(logs, missingLogs, blockLoc(block));

        int minLogs = plugin.getDetectMinLogs();
        int minHeight = plugin.getDetectMinHeight();
        int minLeaves = plugin.getDetectMinLeaves();

        // Virtual logs count toward the size thresholds: a tree with 5 standing logs and 2
        // recently broken ones counts as 7.
        int effectiveLogCount = logs.size() + missingLogs.size();
        boolean bamboo = isBamboo(material);
        // Bamboo ignores the log, leaf and height settings and only needs to be at least two
        // blocks tall.
        if (!bamboo) {
            if (effectiveLogCount < minLogs || leafCount < minLeaves || treeTotalHeight < minHeight) {
                return;
            }
        } else {
            if (treeTotalHeight < 2) {
                return;
            }
        }

        // Every block to be removed, every preserved bee nest and every virtual log position must
        // be buildable. One failure aborts before the event is cancelled, so the hit falls through
        // to the normal break.
        if (!canModifyAll(player, logs)
                || !canModifyAll(player, foundLeaves)
                || !canModifyAll(player, roots)
                || !canModifyAll(player, attachments)
                || !canModifyAll(player, preservedBeeNests)
                || !canModifyVirtualLogs(player, missingLogs)) {
            player.sendActionBar(ChatColor.RED + "Part of this tree is inside a protected region!");
            return;
        }

        // From here on the vanilla break is cancelled, and the log stays in place until the tree's
        // health reaches zero.
        event.setCancelled(true);

        int axeDamage = AxeTool.getAxeDamage(held);
        if (player.hasPermission("choppabletrees.fast")) {
            // The value is widened to long before doubling, so a huge damage value clamps to
            // Integer.MAX_VALUE instead of overflowing; 7 becomes 14.
            axeDamage = (int) Math.min(Integer.MAX_VALUE, axeDamage * 2L);
        }
        // TreeData.damageTree receives the tree-key location, so hits on different logs of one
        // tree all land on the same key; the returned health is what remains after this hit.
        int health = TreeData.damageTree(treeKeyLoc, conf.health, axeDamage);
        // When enabled, each hit that deals damage costs one point of durability on the main-hand
        // item.
        if (plugin.isDamageAxePerChop() && axeDamage > 0) {
            player.damageItemStack(EquipmentSlot.HAND, 1);
        }

        // Negative remaining health is shown as 0.
        player.sendActionBar(ChatColor.GREEN + "Tree Health: " + ChatColor.YELLOW + Math.max(health, 0) + "/" + conf.health);

        if (health > 0) {
            return;
        }

        player.sendActionBar(ChatColor.GOLD + "Tree fell! Regrowing soon...");

        // All snapshots are offsets from the tree-key block: with key (10,64,5), a leaf at
        // (12,70,5) is stored as (2,6,0).
        Location baseLoc = blockLoc(treeKeyLoc);
        // Standing logs and virtual logs both go into the job, so the regrow also restores logs
        // that were broken by hand.
        List<RelativeBlock> actualLogSnapshots = snapshotBlocks(logs, baseLoc);
        List<RelativeBlock> missingLogSnapshots = snapshotVirtualLogs(missingLogs, baseLoc);
        List<RelativeBlock> allLogSnapshots = new ArrayList<>(actualLogSnapshots.size() + missingLogSnapshots.size());
        allLogSnapshots.addAll(actualLogSnapshots);
        allLogSnapshots.addAll(missingLogSnapshots);
        List<RelativeBlock> leafSnapshots = snapshotBlocks(foundLeaves, baseLoc);
        List<RelativeBlock> rootSnapshots = snapshotBlocks(roots, baseLoc);
        List<RelativeBlock> attachmentSnapshots = snapshotBlocks(attachments, baseLoc);
        // Consumes the recent breaks that became part of this tree, whichever player's entries
        // they are, so they cannot count toward another chop.
        removeUsedRecentBreaks(missingLogs);

        // 1. Instantly clear canopy and attached leaf structures before falling logs.
        for (RelativeBlock leafSnapshot : leafSnapshots) {
            Block canopyBlock = leafSnapshot.toLocation(baseLoc).getBlock();
            if (dropItems) {
                dropVanillaDrops(canopyBlock, lootTool, player);
            }
            // The block is cleared only after its drops are computed, since getDrops reads the
            // block as it still stands.
            canopyBlock.setType(Material.AIR);
        }

        // Roots and then attachments are cleared the same way; preserved bee nests are in neither
        // list and stay.
        for (RelativeBlock rootSnapshot : rootSnapshots) {
            Block rootBlock = rootSnapshot.toLocation(baseLoc).getBlock();
            if (dropItems) {
                dropVanillaDrops(rootBlock, lootTool, player);
            }
            rootBlock.setType(Material.AIR);
        }

        for (RelativeBlock attachmentSnapshot : attachmentSnapshots) {
            Block attachmentBlock = attachmentSnapshot.toLocation(baseLoc).getBlock();
            if (dropItems) {
                dropVanillaDrops(attachmentBlock, lootTool, player);
            }
            attachmentBlock.setType(Material.AIR);
        }

        // 2. Calculate stump configurations
        Set<Location> stumpLocs = findStumpLocations(player, material, logs, missingLogs, minY);
        // Normalised copies for the membership test below, which compares block-only locations.
        Set<Location> stumpLocsBlock = new HashSet<>();
        for (Location stumpLoc : stumpLocs) {
            stumpLocsBlock.add(blockLoc(stumpLoc));
        }

        // 3. Christmas Present
        if (dropItems && isChristmas() && Math.random() < 0.15) {
            // About a 15% chance per felled tree, and only when drops are on and the current month
            // is configured for Christmas.
            ItemStack present = new ItemStack(Material.PLAYER_HEAD, 1);
            ItemMeta meta = present.getItemMeta();
            meta.setDisplayName(ChatColor.AQUA + "Christmas Present");
            present.setItemMeta(meta);
            block.getWorld().dropItemNaturally(block.getLocation(), present);
            player.sendMessage(ChatColor.GOLD + "A present dropped from the tree!");
        }

        // 4. Instantly convert felled logs into stumps/items and play fall effects.
        for (RelativeBlock logSnapshot : actualLogSnapshots) {
            Location logLoc = logSnapshot.toLocation(baseLoc);
            Block log = logLoc.getBlock();
            Location logBlockLoc = blockLoc(logLoc);

            // A log standing where a stump goes becomes the stump directly, with no particles,
            // sound or drop for it.
            if (stumpLocsBlock.contains(logBlockLoc)) {
                log.setType(conf.stumpBlock);
                continue;
            }

            if (plugin.isShowEffects()) {
                for (Particle particle : conf.fellParticles) {
                    // These particle types need block data, so they get the log's own snapshot
                    // data; other types are spawned without it.
                    if (particle == Particle.FALLING_DUST || particle == Particle.BLOCK || particle == Particle.BLOCK_MARKER) {
                        log.getWorld().spawnParticle(particle, log.getLocation().add(0.5, 0.5, 0.5), 10, 0.25, 0.4, 0.25, logSnapshot.data());
                    } else {
                        log.getWorld().spawnParticle(particle, log.getLocation().add(0.5, 0.5, 0.5), 10, 0.25, 0.4, 0.25);
                    }
                }
            }

            // The material is read from the snapshot before clearing, so each log drops
            // conf.dropAmount items of its own block material.
            Material dropType = logSnapshot.data().getMaterial();
            log.setType(Material.AIR);

            if (dropItems && conf.dropAmount > 0) {
                log.getWorld().dropItemNaturally(log.getLocation(), new ItemStack(dropType, conf.dropAmount));
            }

            log.getWorld().playSound(log.getLocation(), Sound.BLOCK_WOOD_BREAK, 1f, 1f);
        }
        // One felling sound plays at the base for the whole tree, on top of the per-log break
        // sounds.
        block.getWorld().playSound(baseLoc, conf.fellSound, 1f, 1.3f);

        // Sets all stumps, including those placed on the ground in the air where the base log had
        // already been broken.
        for (Location stumpLoc : stumpLocs) {
            stumpLoc.getBlock().setType(conf.stumpBlock);
        }

        // 5. Autumn particles
        if (isAutumn() && plugin.isShowEffects()) {
            // Orange dust marks each former leaf position.
            for (RelativeBlock leafSnapshot : leafSnapshots) {
                Location leafLoc = leafSnapshot.toLocation(baseLoc).add(0.5, 0.5, 0.5);
                leafLoc.getWorld().spawnParticle(
                        Particle.DUST,
                        leafLoc,
                        12,
                        0.15,
                        0.15,
                        0.15,
                        new Particle.DustOptions(Color.fromRGB(255, 110, 10), 1.1f)
                );
            }
        }

        // The regrow waits 1.75 seconds longer when autumn particles were shown: with
        // regrowSeconds 60 it is due at now plus 61,750 ms.
        long autumnExtraMillis = (isAutumn() && plugin.isShowEffects()) ? 1750L : 0L;
        long dueAtMillis = System.currentTimeMillis() + conf.regrowSeconds * 1000L + autumnExtraMillis;
        // Base and tree key are the same block at this point, and the job stores immutable copies
        // of every list.
        PendingRegrow job = new PendingRegrow(
                UUID.randomUUID().toString(),
                block.getWorld().getUID(),
                block.getWorld().getName(),
                blockPos(baseLoc),
                blockPos(treeKeyLoc),
                conf.stumpBlock,
                dueAtMillis,
                List.copyOf(allLogSnapshots),
                List.copyOf(leafSnapshots),
                List.copyOf(rootSnapshots),
                List.copyOf(attachmentSnapshots),
                toRelativePositions(stumpLocs, baseLoc),
                toRelativePositions(preservedBeeNests, baseLoc)
        );
        // The job is recorded and saved before it is scheduled, so a restart before the delay ends
        // reloads it from the file.
        pendingRegrows.put(job.id(), job);
        savePendingRegrows();
        schedulePendingRegrow(job);
    }

    /**
     * Runs last and only for breaks that nobody cancelled, so a chop cancelled by onTreeBreak is
     * never recorded; only real log removals in enabled worlds are kept.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNormalLogBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!plugin.isWorldEnabled(block.getWorld().getName())) {
            return;
        }
        if (plugin.getLogConfig(block.getType()) == null) {
            return;
        }

        purgeOldRecentBreaks();
        recentLogBreaks.addLast(new RecentLogBreak(
                event.getPlayer().getUniqueId(),
                block.getWorld().getUID(),
                blockPos(block),
                block.getBlockData(),
                System.currentTimeMillis()
        ));
    }

    /**
     * Keeps only this player's breaks in the player's current world, of the same log family, and
     * only where the spot is still air; a spot that has since been filled is ignored.
     */
    private List<TreeUtils.VirtualLog> getRecentVirtualLogs(Player player, Material family) {
        purgeOldRecentBreaks();
        List<TreeUtils.VirtualLog> result = new ArrayList<>();
        World world = player.getWorld();

        for (RecentLogBreak recent : recentLogBreaks) {
            if (!recent.playerId().equals(player.getUniqueId())) {
                continue;
            }
            if (!recent.worldId().equals(world.getUID())) {
                continue;
            }
            if (!TreeUtils.isSameLogFamily(family, recent.data().getMaterial())) {
                continue;
            }

            Location loc = recent.pos().toLocation(world);
            if (!loc.getBlock().getType().isAir()) {
                continue;
            }

            result.add(new TreeUtils.VirtualLog(loc, recent.data()));
        }

        return result;
    }

    private void purgeOldRecentBreaks() {
        // Entries older than the configured seconds are dropped: with 10 seconds, a break at 1,000
        // ms is kept until the current time passes 11,000 ms.
        long cutoff = System.currentTimeMillis() - (plugin.getDetectRecentBreakSeconds() * 1000L);
        recentLogBreaks.removeIf(entry -> entry.brokenAtMillis() < cutoff);
    }

    /**
     * Keys leave out the player id, so a used position is removed whichever player's entry it came
     * from.
     */
    private void removeUsedRecentBreaks(Set<TreeUtils.VirtualLog> usedVirtualLogs) {
        if (usedVirtualLogs.isEmpty()) {
            return;
        }

        Set<String> keys = new HashSet<>();
        for (TreeUtils.VirtualLog virtualLog : usedVirtualLogs) {
            Location loc = virtualLog.location();
            if (loc.getWorld() != null) {
                keys.add(recentBreakKey(loc.getWorld().getUID(), blockPos(loc)));
            }
        }

        recentLogBreaks.removeIf(entry -> keys.contains(recentBreakKey(entry.worldId(), entry.pos())));
    }

    /**
     * World id plus block coordinates, the same form for virtual logs and recorded breaks.
     */
    private static String recentBreakKey(UUID worldId, BlockPos pos) {
        return worldId + ":" + pos.x() + ":" + pos.y() + ":" + pos.z();
    }

    /**
     * Claims the canopy that belongs to this tree and not to a neighbour. A candidate must lie
     * within maxDistance, by Manhattan distance, of one of this tree's logs, be strictly closer to
     * it than to any other log of the family, and connect face to face to a seed block next to a
     * log. With no canopy types or no standing logs the result is empty.
     */
    private Set<Block> collectOwnedCanopy(Set<Block> logs, Set<TreeUtils.VirtualLog> missingLogs, Set<Material> canopyTypes, Material baseLogType) {
        Set<Block> owned = new HashSet<>();
        if (canopyTypes.isEmpty() || logs.isEmpty()) return owned;

        // The world is taken from the first standing log.
        World world = logs.iterator().next().getWorld();
        int maxDistance = plugin.getDetectLeafMaxDistance();
        List<BlockPos> targetLogs = new ArrayList<>(logs.size() + missingLogs.size());
        Set<BlockPos> targetLogSet = new HashSet<>();
        for (Block log : logs) {
            BlockPos pos = blockPos(log);
            targetLogs.add(pos);
            targetLogSet.add(pos);
        }
        for (TreeUtils.VirtualLog virtualLog : missingLogs) {
            BlockPos pos = blockPos(virtualLog.location());
            targetLogs.add(pos);
            targetLogSet.add(pos);
        }

        // The search box is the logs' bounds widened by maxDistance on each side, with Y clamped
        // to the world's build range.
        int minX = targetLogs.stream().mapToInt(BlockPos::x).min().orElse(0) - maxDistance;
        int maxX = targetLogs.stream().mapToInt(BlockPos::x).max().orElse(0) + maxDistance;
        int minY = Math.max(world.getMinHeight(), targetLogs.stream().mapToInt(BlockPos::y).min().orElse(0) - maxDistance);
        int maxY = Math.min(world.getMaxHeight() - 1, targetLogs.stream().mapToInt(BlockPos::y).max().orElse(0) + maxDistance);
        int minZ = targetLogs.stream().mapToInt(BlockPos::z).min().orElse(0) - maxDistance;
        int maxZ = targetLogs.stream().mapToInt(BlockPos::z).max().orElse(0) + maxDistance;

        // Competitors come from a box widened by another maxDistance, so a foreign log just
        // outside the search box that is nearer an edge leaf is still seen; with maxDistance 6,
        // the scan reaches 12 blocks past the outermost logs.
        List<BlockPos> competitors = collectCompetingLogs(
                world,
                baseLogType,
                targetLogSet,
                minX - maxDistance,
                maxX + maxDistance,
                Math.max(world.getMinHeight(), minY - maxDistance),
                Math.min(world.getMaxHeight() - 1, maxY + maxDistance),
                minZ - maxDistance,
                maxZ + maxDistance
        );

        Map<BlockPos, Block> eligible = new HashMap<>();
        Set<BlockPos> seeds = new HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block candidate = world.getBlockAt(x, y, z);
                    if (!canopyTypes.contains(candidate.getType())) continue;

                    // Non-leaf canopy blocks always count; leaves only if natural and still attached to a log.
                    BlockData data = candidate.getBlockData();
                    if (data instanceof Leaves leaves
                            && (leaves.isPersistent() || leaves.getDistance() >= leaves.getMaximumDistance())) continue;

                    BlockPos pos = new BlockPos(x, y, z);
                    // A fallback of maxDistance + 1 stands for out of range when no log is near
                    // enough.
                    int targetDistance = nearestManhattanDistance(pos, targetLogs, maxDistance + 1);
                    if (targetDistance > maxDistance) continue;

                    int competitorDistance = nearestManhattanDistance(pos, competitors, maxDistance + 1);
                    // Ties go to the neighbour: a leaf 3 blocks from this trunk and 3 from another
                    // log is not claimed.
                    if (competitorDistance <= targetDistance) continue;

                    eligible.put(pos, candidate);
                    // Only canopy within one block of a log starts the flood fill.
                    if (targetDistance <= 1) {
                        seeds.add(pos);
                    }
                }
            }
        }

        // The flood fill runs from the seeds across eligible blocks only, so an eligible cluster
        // that touches no seed is left in place.
        Deque<BlockPos> queue = new ArrayDeque<>(seeds);
        Set<BlockPos> visited = new HashSet<>();
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            // A position can be queued more than once before it is visited, so repeats are dropped
            // here.
            if (!visited.add(pos)) continue;

            Block block = eligible.get(pos);
            if (block == null) continue;

            owned.add(block);
            for (int[] direction : CARDINAL_DIRECTIONS) {
                BlockPos next = new BlockPos(pos.x() + direction[0], pos.y() + direction[1], pos.z() + direction[2]);
                if (!visited.contains(next) && eligible.containsKey(next)) {
                    queue.addLast(next);
                }
            }
        }

        return owned;
    }

    /**
     * Lists each block in the box that belongs to the base log's family but is not one of this
     * tree's logs, for example the trunk of an adjacent tree.
     */
    private List<BlockPos> collectCompetingLogs(
            World world,
            Material baseLogType,
            Set<BlockPos> targetLogs,
            int minX,
            int maxX,
            int minY,
            int maxY,
            int minZ,
            int maxZ
    ) {
        List<BlockPos> competitors = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!TreeUtils.isSameLogFamily(baseLogType, block.getType())) {
                        continue;
                    }

                    BlockPos pos = new BlockPos(x, y, z);
                    if (!targetLogs.contains(pos)) {
                        competitors.add(pos);
                    }
                }
            }
        }
        return competitors;
    }

    /**
     * Returns the smallest Manhattan distance from one position to any target, capped at fallback;
     * (0,0,0) to (2,-1,3) is 6. It stops early on an exact match, and an empty target list returns
     * fallback.
     */
    private static int nearestManhattanDistance(BlockPos from, Collection<BlockPos> targets, int fallback) {
        int best = fallback;
        for (BlockPos target : targets) {
            int distance = Math.abs(from.x() - target.x())
                    + Math.abs(from.y() - target.y())
                    + Math.abs(from.z() - target.z());
            if (distance < best) {
                best = distance;
                if (best == 0) break;
            }
        }
        return best;
    }

    /**
     * One vine or moss column is followed for at most 16 blocks, and the downward chains stop
     * adding once the removable set, cocoa and propagules included, holds 256 blocks.
     */
    private static final int MAX_ATTACHMENT_VINE_LENGTH = 16;
    private static final int MAX_ATTACHMENT_BLOCKS = 256;

    /**
     * Looks for cocoa and bee nests on the faces of standing and virtual logs, propagules next to
     * mangrove leaves, hanging moss next to pale oak leaves, and vines on any face of a log,
     * virtual log or leaf. Vines and moss are then followed downward. The world comes from the
     * first standing log, so the logs set must not be empty.
     */
    private AttachmentScan collectAttachments(Set<Block> logs, Set<TreeUtils.VirtualLog> missingLogs, Set<Block> leaves) {
        Set<Block> removable = new HashSet<>();
        Set<Block> beeNests = new HashSet<>();
        Set<BlockPos> treeBlocks = new HashSet<>();

        for (Block log : logs) {
            treeBlocks.add(blockPos(log));
            collectLogAttachments(log, removable, beeNests);
        }

        World world = logs.iterator().next().getWorld();
        for (TreeUtils.VirtualLog virtualLog : missingLogs) {
            Location virtualLoc = virtualLog.location();
            treeBlocks.add(blockPos(virtualLoc));
            Block virtualSupport = world.getBlockAt(
                    virtualLoc.getBlockX(),
                    virtualLoc.getBlockY(),
                    virtualLoc.getBlockZ()
            );
            // A virtual log's spot is air now, but cocoa or a bee nest may still touch it.
            collectLogAttachments(virtualSupport, removable, beeNests);
        }

        Set<Block> hangingMossSeeds = new HashSet<>();
        for (Block leaf : leaves) {
            treeBlocks.add(blockPos(leaf));
            for (int[] direction : CARDINAL_DIRECTIONS) {
                Block adjacent = leaf.getRelative(direction[0], direction[1], direction[2]);
                // A propagule touching a mangrove leaf is removed directly, while hanging moss
                // only seeds a downward chain.
                if (leaf.getType() == Material.MANGROVE_LEAVES && adjacent.getType() == Material.MANGROVE_PROPAGULE) {
                    removable.add(adjacent);
                } else if (leaf.getType() == Material.PALE_OAK_LEAVES && adjacent.getType() == Material.PALE_HANGING_MOSS) {
                    hangingMossSeeds.add(adjacent);
                }
            }
        }

        Set<Block> vineSeeds = new HashSet<>();
        for (BlockPos pos : treeBlocks) {
            // This includes virtual log positions, which are now air, because vines may still hang
            // beside them.
            Block support = pos.toLocation(world).getBlock();
            for (int[] direction : CARDINAL_DIRECTIONS) {
                Block adjacent = support.getRelative(direction[0], direction[1], direction[2]);
                if (adjacent.getType() == Material.VINE) {
                    vineSeeds.add(adjacent);
                }
            }
        }

        for (Block seed : vineSeeds) {
            collectDownwardAttachment(seed, Material.VINE, removable);
        }
        for (Block seed : hangingMossSeeds) {
            collectDownwardAttachment(seed, Material.PALE_HANGING_MOSS, removable);
        }

        // Both sets are returned as immutable copies.
        return new AttachmentScan(Set.copyOf(removable), Set.copyOf(beeNests));
    }

    private void collectLogAttachments(Block support, Set<Block> removable, Set<Block> beeNests) {
        for (int[] direction : CARDINAL_DIRECTIONS) {
            Block adjacent = support.getRelative(direction[0], direction[1], direction[2]);
            if (adjacent.getType() == Material.COCOA) {
                removable.add(adjacent);
            } else if (adjacent.getType() == Material.BEE_NEST) {
                beeNests.add(adjacent);
            }
        }
    }

    /**
     * Adds the seed and each block of the same material below it until a different block appears;
     * a vine 3 blocks long adds 3 blocks and stops at the fourth.
     */
    private void collectDownwardAttachment(Block seed, Material material, Set<Block> output) {
        Block current = seed;
        for (int i = 0; i < MAX_ATTACHMENT_VINE_LENGTH && output.size() < MAX_ATTACHMENT_BLOCKS; i++) {
            if (current.getType() != material) {
                break;
            }
            output.add(current);
            current = current.getRelative(0, -1, 0);
        }
    }

    /**
     * Applies the same ownership rule as the canopy to mangrove roots and muddy mangrove roots,
     * with a fixed reach of 4 blocks instead of the configured leaf distance, so competitors are
     * searched up to 8 blocks out.
     */
    private Set<Block> collectOwnedMangroveRoots(Set<Block> logs, Set<TreeUtils.VirtualLog> missingLogs, Material baseLogType) {
        if (logs.isEmpty()) return Set.of();

        World world = logs.iterator().next().getWorld();
        int rootDistance = 4;
        List<BlockPos> targetLogs = new ArrayList<>(logs.size() + missingLogs.size());
        Set<BlockPos> targetLogSet = new HashSet<>();
        for (Block log : logs) {
            BlockPos pos = blockPos(log);
            targetLogs.add(pos);
            targetLogSet.add(pos);
        }
        for (TreeUtils.VirtualLog virtualLog : missingLogs) {
            BlockPos pos = blockPos(virtualLog.location());
            targetLogs.add(pos);
            targetLogSet.add(pos);
        }

        int minX = targetLogs.stream().mapToInt(BlockPos::x).min().orElse(0) - rootDistance;
        int maxX = targetLogs.stream().mapToInt(BlockPos::x).max().orElse(0) + rootDistance;
        int minY = Math.max(world.getMinHeight(), targetLogs.stream().mapToInt(BlockPos::y).min().orElse(0) - rootDistance);
        int maxY = Math.min(world.getMaxHeight() - 1, targetLogs.stream().mapToInt(BlockPos::y).max().orElse(0) + rootDistance);
        int minZ = targetLogs.stream().mapToInt(BlockPos::z).min().orElse(0) - rootDistance;
        int maxZ = targetLogs.stream().mapToInt(BlockPos::z).max().orElse(0) + rootDistance;

        List<BlockPos> competitors = collectCompetingLogs(
                world,
                baseLogType,
                targetLogSet,
                minX - rootDistance,
                maxX + rootDistance,
                Math.max(world.getMinHeight(), minY - rootDistance),
                Math.min(world.getMaxHeight() - 1, maxY + rootDistance),
                minZ - rootDistance,
                maxZ + rootDistance
        );

        Map<BlockPos, Block> eligible = new HashMap<>();
        Set<BlockPos> seeds = new HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block candidate = world.getBlockAt(x, y, z);
                    Material type = candidate.getType();
                    if (type != Material.MANGROVE_ROOTS && type != Material.MUDDY_MANGROVE_ROOTS) continue;

                    BlockPos pos = new BlockPos(x, y, z);
                    int targetDistance = nearestManhattanDistance(pos, targetLogs, rootDistance + 1);
                    if (targetDistance > rootDistance) continue;

                    int competitorDistance = nearestManhattanDistance(pos, competitors, rootDistance + 1);
                    if (competitorDistance <= targetDistance) continue;

                    eligible.put(pos, candidate);
                    if (targetDistance <= 1) {
                        seeds.add(pos);
                    }
                }
            }
        }

        Set<Block> roots = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>(seeds);
        Set<BlockPos> visited = new HashSet<>();
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            if (!visited.add(pos)) continue;

            Block root = eligible.get(pos);
            if (root == null) continue;

            roots.add(root);
            for (int[] direction : CARDINAL_DIRECTIONS) {
                BlockPos next = new BlockPos(pos.x() + direction[0], pos.y() + direction[1], pos.z() + direction[2]);
                if (!visited.contains(next) && eligible.containsKey(next)) {
                    queue.addLast(next);
                }
            }
        }
        return Set.copyOf(roots);
    }

    /**
     * Picks one stump for each trunk column at the tree's lowest Y by looking down from that Y
     * through five blocks below for the first solid block. A log of the same family becomes the
     * stump itself, and anything else gets the stump on top. If the bottom log was broken by hand
     * and grass sits at minY - 1, the air at minY is skipped, the grass is found, and the stump
     * goes at minY.
     */
    private Set<Location> findStumpLocations(Player player, Material material, Set<Block> logs, Set<TreeUtils.VirtualLog> missingLogs, int minYTree) {
        Set<Location> stumpLocs = new HashSet<>();
        Set<String> baseXZ = new HashSet<>();
        for (Block log : logs) {
            if (log.getY() == minYTree) {
                baseXZ.add(log.getX() + "," + log.getZ());
            }
        }
        for (TreeUtils.VirtualLog virtualLog : missingLogs) {
            Location loc = virtualLog.location();
            if (loc.getBlockY() == minYTree) {
                baseXZ.add(loc.getBlockX() + "," + loc.getBlockZ());
            }
        }
        // Falls back to every standing log's column if no column sits at minYTree.
        if (baseXZ.isEmpty()) {
            for (Block log : logs) {
                baseXZ.add(log.getX() + "," + log.getZ());
            }
        }

        // Columns are stored as "x,z" strings and split back into integers below.
        World world = logs.iterator().next().getWorld();
        for (String xz : baseXZ) {
            String[] parts = xz.split(",");
            int x = Integer.parseInt(parts[0]);
            int z = Integer.parseInt(parts[1]);
            boolean placed = false;
            for (int y = minYTree; y >= (minYTree - 5); y--) {
                Block spot = world.getBlockAt(x, y, z);
                Block above = world.getBlockAt(x, y + 1, z);
                if (!spot.getType().isSolid()) continue;

                Location stumpLoc = TreeUtils.isSameLogFamily(material, spot.getType()) ? blockLoc(spot) : blockLoc(above);
                // A protected stump spot is logged and that column gets no stump; the search stops
                // at the first solid block either way.
                if (!canBuild(player, stumpLoc)) {
                    plugin.logInfo("Skipping stump placement due to WorldGuard protection at " + stumpLoc);
                } else {
                    stumpLocs.add(stumpLoc);
                    placed = true;
                }
                break;
            }
            // The player is told about each column that got no stump, whether its spot was
            // protected or no solid block appeared within the six levels searched.
            if (!placed) {
                plugin.logInfo("Could not place stump for base at " + x + "," + minYTree + "," + z);
                player.sendMessage(ChatColor.DARK_GRAY + "Could not place stump here (protected or blocked).");
            }
        }

        return stumpLocs;
    }

    /**
     * Drops the block's vanilla loot for this tool and player at the block's centre, skipping
     * empty or air stacks.
     */
    private void dropVanillaDrops(Block block, ItemStack tool, Player player) {
        for (ItemStack drop : block.getDrops(tool, player)) {
            if (drop.getAmount() > 0 && !drop.getType().isAir()) {
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), drop);
            }
        }
    }

    /**
     * Returns false at the first block that is not buildable; an empty set passes.
     */
    private boolean canModifyAll(Player player, Set<Block> blocks) {
        for (Block target : blocks) {
            if (!canBuild(player, target.getLocation())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the positions of virtual logs, which are air now, in the same way.
     */
    private boolean canModifyVirtualLogs(Player player, Set<TreeUtils.VirtualLog> virtualLogs) {
        for (TreeUtils.VirtualLog virtualLog : virtualLogs) {
            if (!canBuild(player, virtualLog.location())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fallback is the starting value only when no standing logs exist; the virtual logs are
     * then compared against it.
     */
    private int getMinY(Set<Block> logs, Set<TreeUtils.VirtualLog> missingLogs, int fallback) {
        int min = logs.stream().mapToInt(Block::getY).min().orElse(fallback);
        for (TreeUtils.VirtualLog virtualLog : missingLogs) {
            min = Math.min(min, virtualLog.location().getBlockY());
        }
        return min;
    }

    private int getMaxY(Set<Block> logs, Set<TreeUtils.VirtualLog> missingLogs, int fallback) {
        int max = logs.stream().mapToInt(Block::getY).max().orElse(fallback);
        for (TreeUtils.VirtualLog virtualLog : missingLogs) {
            max = Math.max(max, virtualLog.location().getBlockY());
        }
        return max;
    }

    /**
     * Orders by lowest Y, then X, then Z: logs at (10,64,5) and (11,64,4) tie on Y, and X 10 wins.
     * Because the order is fixed, every hit on one tree resolves to the same key.
     */
    private Location getTreeKeyLocation(Set<Block> logs, Set<TreeUtils.VirtualLog> missingLogs, Location fallback) {
        List<Location> locations = new ArrayList<>(logs.size() + missingLogs.size());
        for (Block log : logs) {
            locations.add(blockLoc(log));
        }
        for (TreeUtils.VirtualLog virtualLog : missingLogs) {
            locations.add(blockLoc(virtualLog.location()));
        }

        return locations.stream()
                .min(Comparator.comparingInt(Location::getBlockY)
                        .thenComparingInt(Location::getBlockX)
                        .thenComparingInt(Location::getBlockZ))
                .orElse(fallback);
    }

    /**
     * Offsets are taken from the base block's integer coordinates, and RelativeBlock clones each
     * block's data.
     */
    private List<RelativeBlock> snapshotBlocks(Set<Block> blocks, Location baseLoc) {
        List<RelativeBlock> snapshots = new ArrayList<>(blocks.size());
        for (Block block : blocks) {
            snapshots.add(new RelativeBlock(
                    block.getX() - baseLoc.getBlockX(),
                    block.getY() - baseLoc.getBlockY(),
                    block.getZ() - baseLoc.getBlockZ(),
                    block.getBlockData()
            ));
        }
        return snapshots;
    }

    /**
     * Virtual logs keep the block data captured when they were broken, not the air now at their
     * spot.
     */
    private List<RelativeBlock> snapshotVirtualLogs(Set<TreeUtils.VirtualLog> virtualLogs, Location baseLoc) {
        List<RelativeBlock> snapshots = new ArrayList<>(virtualLogs.size());
        for (TreeUtils.VirtualLog virtualLog : virtualLogs) {
            Location loc = virtualLog.location();
            snapshots.add(new RelativeBlock(
                    loc.getBlockX() - baseLoc.getBlockX(),
                    loc.getBlockY() - baseLoc.getBlockY(),
                    loc.getBlockZ() - baseLoc.getBlockZ(),
                    virtualLog.data()
            ));
        }
        return snapshots;
    }

    /**
     * Adds the absolute block location of each snapshot, relative to baseLoc.
     */
    private void addSnapshotsToArea(Set<Location> area, Location baseLoc, List<RelativeBlock> snapshots) {
        for (RelativeBlock snapshot : snapshots) {
            area.add(blockLoc(snapshot.toLocation(baseLoc)));
        }
    }

    /**
     * Used for stump locations; the Set<Block> overload below handles preserved bee nests.
     */
    private Set<RelativePos> toRelativePositions(Collection<Location> locations, Location baseLoc) {
        Set<RelativePos> positions = new HashSet<>();
        for (Location loc : locations) {
            positions.add(new RelativePos(
                    loc.getBlockX() - baseLoc.getBlockX(),
                    loc.getBlockY() - baseLoc.getBlockY(),
                    loc.getBlockZ() - baseLoc.getBlockZ()
            ));
        }
        return Set.copyOf(positions);
    }

    private Set<RelativePos> toRelativePositions(Set<Block> blocks, Location baseLoc) {
        Set<RelativePos> positions = new HashSet<>();
        for (Block block : blocks) {
            Location loc = block.getLocation();
            positions.add(new RelativePos(
                    loc.getBlockX() - baseLoc.getBlockX(),
                    loc.getBlockY() - baseLoc.getBlockY(),
                    loc.getBlockZ() - baseLoc.getBlockZ()
            ));
        }
        return Set.copyOf(positions);
    }

    /**
     * True while at least one scheduled regrow covers the block.
     */
    private boolean isProtected(Location location) {
        Location key = blockLoc(location);
        synchronized (protectedLocationCounts) {
            return protectedLocationCounts.getOrDefault(key, 0) > 0;
        }
    }

    private void protectLocations(Collection<Location> locations) {
        synchronized (protectedLocationCounts) {
            for (Location location : locations) {
                Location key = blockLoc(location);
                // Each regrow covering the block adds one to its count.
                protectedLocationCounts.merge(key, 1, Integer::sum);
            }
        }
    }

    private void unprotectLocations(Collection<Location> locations) {
        synchronized (protectedLocationCounts) {
            for (Location location : locations) {
                Location key = blockLoc(location);
                Integer count = protectedLocationCounts.get(key);
                // A count of 1 or less removes the key instead of storing 0, so isProtected and
                // getProtectedLocations see only covered blocks; unknown keys are ignored.
                if (count == null || count <= 1) {
                    protectedLocationCounts.remove(key);
                } else {
                    protectedLocationCounts.put(key, count - 1);
                }
            }
        }
    }

    /**
     * Looks up the world by id and falls back to its name. Nothing happens if the world is not
     * loaded or the job is already scheduled; otherwise the area is protected at once and the
     * regrow runs after the remaining time.
     */
    private void schedulePendingRegrow(PendingRegrow job) {
        World world = Bukkit.getWorld(job.worldId());
        if (world == null) {
            world = Bukkit.getWorld(job.worldName());
        }
        if (world == null || !scheduledRegrows.add(job.id())) {
            return;
        }

        addProtectedArea(job, world);
        long remainingMillis = Math.max(0L, job.dueAtMillis() - System.currentTimeMillis());
        // Rounds up to whole 50 ms ticks with a one-tick minimum: 1,730 ms gives 35 ticks, and an
        // overdue job gives 1.
        long delayTicks = Math.max(1L, (remainingMillis + 49L) / 50L);
        // An effectively final copy for the lambda, since world may have been reassigned above.
        World finalWorld = world;
        Bukkit.getScheduler().runTaskLater(plugin, () -> performRegrow(job, finalWorld), delayTicks);
    }

    /**
     * Builds the area as a set, so each location is counted once per job even when lists overlap;
     * finishRegrow builds the same set to decrement it.
     */
    private void addProtectedArea(PendingRegrow job, World world) {
        Location baseLoc = job.base().toLocation(world);
        Set<Location> area = new HashSet<>();
        addSnapshotsToArea(area, baseLoc, job.logs());
        addSnapshotsToArea(area, baseLoc, job.leaves());
        addSnapshotsToArea(area, baseLoc, job.roots());
        addSnapshotsToArea(area, baseLoc, job.attachments());
        for (RelativePos stump : job.stumps()) {
            area.add(blockLoc(stump.toLocation(baseLoc)));
        }
        for (RelativePos preserved : job.preservedBlocks()) {
            area.add(blockLoc(preserved.toLocation(baseLoc)));
        }
        protectLocations(area);
    }

    /**
     * Clears the stumps, then queues the rebuild in stages: logs bottom-up every 2 ticks, then
     * roots, leaves and attachments one per tick, and a cleanup task after the last. With 3 logs,
     * 2 roots, 4 leaves and 1 attachment, logs go at 0, 2 and 4, roots at 7 and 8, leaves at 10 to
     * 13, the attachment at 15 and cleanup at 17.
     */
    private void performRegrow(PendingRegrow job, World world) {
        Location baseLoc = job.base().toLocation(world);
        for (RelativePos stump : job.stumps()) {
            Block stumpBlock = stump.toLocation(baseLoc).getBlock();
            // Only a stump still of the job's stump material is cleared; any other block there
            // stays.
            if (stumpBlock.getType() == job.stumpBlock()) {
                stumpBlock.setType(Material.AIR);
            }
        }

        List<RelativeBlock> sortedLogs = new ArrayList<>(job.logs());
        // Sorted by height so the trunk grows upward.
        sortedLogs.sort(Comparator.comparingInt(RelativeBlock::y));

        for (int i = 0; i < sortedLogs.size(); i++) {
            RelativeBlock snapshot = sortedLogs.get(i);
            Location regrowLoc = snapshot.toLocation(baseLoc);
            int delay = i * 2;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Block regrowBlock = regrowLoc.getBlock();
                // Cloned again so the world never receives the job's stored instance; with physics
                // off, neighbouring blocks are not updated while the tree is only partly rebuilt.
                regrowBlock.setBlockData(snapshot.data().clone(), false);
                if (plugin.isShowEffects()) {
                    regrowBlock.getWorld().spawnParticle(Particle.HEART, regrowLoc.clone().add(0.5, 0.5, 0.5), 2, 0.2, 0.2, 0.2);
                }
                regrowBlock.getWorld().playSound(regrowLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7f, 1.3f);
            }, delay);
        }

        int rootStart = sortedLogs.size() * 2;
        for (int i = 0; i < job.roots().size(); i++) {
            RelativeBlock snapshot = job.roots().get(i);
            Location regrowLoc = snapshot.toLocation(baseLoc);
            // Roots start one tick after rootStart, so the first root comes a tick after the last
            // log's slot.
            int delay = rootStart + i + 1;
            Bukkit.getScheduler().runTaskLater(plugin, () -> regrowLoc.getBlock().setBlockData(snapshot.data().clone(), false), delay);
        }

        // Leaves start two ticks after rootStart plus the root count, which is two ticks after the
        // last root.
        int leafStart = rootStart + job.roots().size() + 2;
        for (int i = 0; i < job.leaves().size(); i++) {
            RelativeBlock snapshot = job.leaves().get(i);
            Location regrowLoc = snapshot.toLocation(baseLoc);
            int delay = leafStart + i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Block regrowBlock = regrowLoc.getBlock();
                regrowBlock.setBlockData(snapshot.data().clone(), false);
                if (plugin.isShowEffects()) {
                    regrowBlock.getWorld().spawnParticle(
                            Particle.DUST,
                            regrowLoc.clone().add(0.5, 0.5, 0.5),
                            6,
                            0.15, 0.15, 0.15,
                            new Particle.DustOptions(Color.fromRGB(60, 255, 70), 1.0f)
                    );
                }
            }, delay);
        }

        // Attachments start one tick after the last leaf.
        int attachmentStart = leafStart + job.leaves().size() + 1;
        for (int i = 0; i < job.attachments().size(); i++) {
            RelativeBlock snapshot = job.attachments().get(i);
            Location regrowLoc = snapshot.toLocation(baseLoc);
            int delay = attachmentStart + i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> regrowLoc.getBlock().setBlockData(snapshot.data().clone(), false), delay);
        }

        // Each last delay is 0 for an empty list, so cleanup runs 2 ticks after the latest block
        // of any stage.
        int lastLogDelay = Math.max(0, (sortedLogs.size() - 1) * 2);
        int lastRootDelay = job.roots().isEmpty() ? 0 : rootStart + job.roots().size();
        int lastLeafDelay = job.leaves().isEmpty() ? 0 : leafStart + job.leaves().size() - 1;
        int lastAttachmentDelay = job.attachments().isEmpty() ? 0 : attachmentStart + job.attachments().size() - 1;
        int cleanupDelay = Math.max(Math.max(lastLogDelay, lastRootDelay), Math.max(lastLeafDelay, lastAttachmentDelay)) + 2;
        Bukkit.getScheduler().runTaskLater(plugin, () -> finishRegrow(job, world), cleanupDelay);
    }

    /**
     * Rebuilds the same area set as addProtectedArea, so each location is decremented once. It
     * then resets the health at the tree key and removes the job from both maps and from the file.
     */
    private void finishRegrow(PendingRegrow job, World world) {
        Location baseLoc = job.base().toLocation(world);
        Set<Location> area = new HashSet<>();
        addSnapshotsToArea(area, baseLoc, job.logs());
        addSnapshotsToArea(area, baseLoc, job.leaves());
        addSnapshotsToArea(area, baseLoc, job.roots());
        addSnapshotsToArea(area, baseLoc, job.attachments());
        for (RelativePos stump : job.stumps()) {
            area.add(blockLoc(stump.toLocation(baseLoc)));
        }
        for (RelativePos preserved : job.preservedBlocks()) {
            area.add(blockLoc(preserved.toLocation(baseLoc)));
        }
        unprotectLocations(area);
        TreeData.resetTree(job.treeKey().toLocation(world));
        scheduledRegrows.remove(job.id());
        pendingRegrows.remove(job.id());
        savePendingRegrows();
    }

    /**
     * Matches jobs by world id or by name; jobs that are already scheduled are skipped inside
     * schedulePendingRegrow.
     */
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        for (PendingRegrow job : new ArrayList<>(pendingRegrows.values())) {
            if (job.worldId().equals(event.getWorld().getUID()) || job.worldName().equals(event.getWorld().getName())) {
                schedulePendingRegrow(job);
            }
        }
    }

    /**
     * Reads the jobs.<id> sections; a bad job is logged and skipped without stopping the rest. A
     * missing or unknown stump material falls back to oak sapling, and a missing due time falls
     * back to now, so the job runs as soon as it is scheduled.
     */
    private void loadPendingRegrows() {
        if (!pendingRegrowsFile.isFile()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(pendingRegrowsFile);
        ConfigurationSection jobs = yaml.getConfigurationSection("jobs");
        if (jobs == null) return;

        for (String id : jobs.getKeys(false)) {
            ConfigurationSection section = jobs.getConfigurationSection(id);
            if (section == null) continue;
            try {
                // A world-id that is not a valid UUID makes UUID.fromString throw, which sends
                // this job to the catch below.
                UUID worldId = UUID.fromString(section.getString("world-id", ""));
                String worldName = section.getString("world-name", "world");
                BlockPos base = readBlockPos(section.getIntegerList("base"));
                BlockPos treeKey = readBlockPos(section.getIntegerList("tree-key"));
                Material stumpBlock = Material.matchMaterial(section.getString("stump-block", "OAK_SAPLING"));
                if (stumpBlock == null) stumpBlock = Material.OAK_SAPLING;
                long dueAt = section.getLong("due-at", System.currentTimeMillis());

                PendingRegrow job = new PendingRegrow(
                        id,
                        worldId,
                        worldName,
                        base,
                        treeKey,
                        stumpBlock,
                        dueAt,
                        readSnapshots(section, "logs"),
                        readSnapshots(section, "leaves"),
                        readSnapshots(section, "roots"),
                        readSnapshots(section, "attachments"),
                        readRelativePositions(section.getMapList("stumps")),
                        readRelativePositions(section.getMapList("preserved-blocks"))
                );
                pendingRegrows.put(id, job);
            } catch (Exception ex) {
                plugin.logWarning("Could not load pending regrow '" + id + "': " + ex.getMessage());
            }
        }
    }

    /**
     * Rebuilds the whole file from pendingRegrows on each call, so finished jobs disappear from
     * disk; a failed write is logged, not thrown.
     */
    private void savePendingRegrows() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.logWarning("Could not create plugin data folder for pending regrows.");
            return;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        for (PendingRegrow job : pendingRegrows.values()) {
            ConfigurationSection section = yaml.createSection("jobs." + job.id());
            section.set("world-id", job.worldId().toString());
            section.set("world-name", job.worldName());
            // Positions are written as three-integer lists, which readBlockPos reads back.
            section.set("base", List.of(job.base().x(), job.base().y(), job.base().z()));
            section.set("tree-key", List.of(job.treeKey().x(), job.treeKey().y(), job.treeKey().z()));
            section.set("stump-block", job.stumpBlock().name());
            section.set("due-at", job.dueAtMillis());
            section.set("logs", writeSnapshots(job.logs()));
            section.set("leaves", writeSnapshots(job.leaves()));
            section.set("roots", writeSnapshots(job.roots()));
            section.set("attachments", writeSnapshots(job.attachments()));
            section.set("stumps", writeRelativePositions(job.stumps()));
            section.set("preserved-blocks", writeRelativePositions(job.preservedBlocks()));
        }

        try {
            yaml.save(pendingRegrowsFile);
        } catch (IOException ex) {
            plugin.logWarning("Could not save pending regrows: " + ex.getMessage());
        }
    }

    /**
     * Takes x, y and z from the first three entries; a shorter list throws, so loadPendingRegrows
     * skips that job.
     */
    private static BlockPos readBlockPos(List<Integer> values) {
        if (values.size() < 3) {
            throw new IllegalArgumentException("Invalid block position");
        }
        return new BlockPos(values.get(0), values.get(1), values.get(2));
    }

    /**
     * Block data is stored in its string form and parsed back with Bukkit.createBlockData.
     */
    private static List<Map<String, Object>> writeSnapshots(List<RelativeBlock> snapshots) {
        List<Map<String, Object>> out = new ArrayList<>(snapshots.size());
        for (RelativeBlock snapshot : snapshots) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("x", snapshot.x());
            row.put("y", snapshot.y());
            row.put("z", snapshot.z());
            row.put("data", snapshot.data().getAsString());
            out.add(row);
        }
        return out;
    }

    /**
     * Rows without data are skipped, while a non-numeric coordinate or unparsable data string
     * throws and drops the whole job.
     */
    private static List<RelativeBlock> readSnapshots(ConfigurationSection section, String path) {
        List<RelativeBlock> out = new ArrayList<>();
        for (Map<?, ?> row : section.getMapList(path)) {
            int x = number(row.get("x"));
            int y = number(row.get("y"));
            int z = number(row.get("z"));
            Object rawData = row.get("data");
            if (rawData == null) continue;
            out.add(new RelativeBlock(x, y, z, Bukkit.createBlockData(rawData.toString())));
        }
        return List.copyOf(out);
    }

    private static List<Map<String, Object>> writeRelativePositions(Set<RelativePos> positions) {
        List<Map<String, Object>> out = new ArrayList<>(positions.size());
        for (RelativePos pos : positions) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("x", pos.x());
            row.put("y", pos.y());
            row.put("z", pos.z());
            out.add(row);
        }
        return out;
    }

    private static Set<RelativePos> readRelativePositions(List<Map<?, ?>> rows) {
        Set<RelativePos> out = new HashSet<>();
        for (Map<?, ?> row : rows) {
            out.add(new RelativePos(number(row.get("x")), number(row.get("y")), number(row.get("z"))));
        }
        return Set.copyOf(out);
    }

    /**
     * Accepts YAML numbers or their string form, so 3, 3.0 and "3" all give 3; a missing value
     * throws.
     */
    private static int number(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        return Integer.parseInt(String.valueOf(value));
    }

    /**
     * Runs after onTreeBreak, which already ignores protected blocks. A block counts as a stump if
     * its type matches any configured stump material; holders of the bypass permission may break
     * it, but the location stays protected until the regrow finishes.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProtectedBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isProtected(blockLoc(block))) {
            return;
        }

        boolean stump = plugin.getLogConfig().values().stream().anyMatch(cfg -> block.getType() == cfg.stumpBlock);
        if (stump && event.getPlayer().hasPermission("choppabletrees.bypassstump")) {
            return;
        }

        event.setCancelled(true);

        if (stump) {
            event.getPlayer().sendActionBar(ChatColor.DARK_GRAY + "The tree stump cannot be broken!");
            block.getWorld().playSound(block.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.7f);
        } else {
            event.getPlayer().sendActionBar(ChatColor.GRAY + "The tree is regrowing!");
        }
    }

    /**
     * Blocks placement into any covered location, including the spots the tree will fill again.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProtectedBlockPlace(BlockPlaceEvent event) {
        if (isProtected(blockLoc(event.getBlock()))) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(ChatColor.GRAY + "The tree is regrowing!");
        }
    }

    /**
     * The copy is taken under the lock, so callers can iterate it while regrows change the counts.
     */
    public Set<Location> getProtectedLocations() {
        synchronized (protectedLocationCounts) {
            return Set.copyOf(protectedLocationCounts.keySet());
        }
    }
}
