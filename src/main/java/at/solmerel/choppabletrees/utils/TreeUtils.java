/*
 * Collects the log blocks of one tree. It runs a breadth-first flood over all 26 neighbours from
 * the start block and accepts blocks of the start's log family, treating stripped, wood and hyphae
 * variants as one family. The search is bounded by a box around the start and a block cap.
 * Optional virtual logs, which are remembered block data at positions that are now air, let the
 * search cross gaps. splitByRootCluster then groups trunk-base columns and keeps only the part
 * nearest the start, so a neighbouring tree touching the canopy is not included.
 */
package at.solmerel.choppabletrees.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public final class TreeUtils {

    /**
     * The search box runs 45 blocks up and down and 8 blocks each way in X and Z, a 17 by 17
     * footprint measured from the start block. The 600 cap counts real and virtual logs together.
     */
    private static final int MAX_UP = 45;
    private static final int MAX_DOWN = 45;
    private static final int MAX_HORIZONTAL_DISTANCE = 8;
    private static final int MAX_BLOCKS = 600;

    private TreeUtils() {
    }

    public record VirtualLog(Location location, BlockData data) {
        /**
         * The location is snapped to block coordinates with zero rotation and the data is cloned,
         * so equal records match in sets and maps. Later changes to the caller's BlockData do not
         * affect the record.
         */
        public VirtualLog {
            location = TreeUtils.blockLocation(location);
            data = data.clone();
        }
    }

    /**
     * The virtual set holds only candidates the search actually reached, not every candidate
     * passed in.
     */
    public record LogScan(Set<Block> logs, Set<VirtualLog> virtualLogs) {
    }

    /**
     * Convenience form with no virtual candidates; it returns only the real blocks.
     */
    public static Set<Block> getConnectedLogs(final Block start) {
        return getConnectedLogs(start, Set.of()).logs();
    }

    public static LogScan getConnectedLogs(final Block start, final Collection<VirtualLog> virtualCandidates) {
        Set<Block> logs = new HashSet<>();
        Set<VirtualLog> usedVirtualLogs = new HashSet<>();
        Set<Location> visited = new HashSet<>();
        Deque<Location> queue = new ArrayDeque<>();

        Material baseMat = start.getType();
        World world = start.getWorld();

        int baseX = start.getX();
        int baseY = start.getY();
        int baseZ = start.getZ();

        int worldMax = world.getMaxHeight() - 1;
        int worldMin = world.getMinHeight();

        // Candidates with no world, in another world, or of another log family are dropped here.
        // They are keyed by snapped location so the queue's locations find them.
        Map<Location, VirtualLog> virtualByLocation = new HashMap<>();
        for (VirtualLog virtualLog : virtualCandidates) {
            if (virtualLog.location().getWorld() == null || !virtualLog.location().getWorld().equals(world)) {
                continue;
            }
            if (!isSameLogFamily(baseMat, virtualLog.data().getMaterial())) {
                continue;
            }
            virtualByLocation.put(blockLocation(virtualLog.location()), virtualLog);
        }

        // baseMat is the start's own type, so the start always counts as a real log on the first
        // pass.
        Location startLoc = blockLocation(start);
        queue.add(startLoc);
        visited.add(startLoc);

        // Breadth-first search over all 26 neighbours; air blocks with a virtual log act as bridges
        while (!queue.isEmpty() && logs.size() + usedVirtualLogs.size() < MAX_BLOCKS) {
            // Each pass adds at most one entry, so the total never passes 600. Once the cap is
            // reached, any positions still queued are discarded.
            Location currentLoc = queue.removeFirst();
            Block current = world.getBlockAt(currentLoc.getBlockX(), currentLoc.getBlockY(), currentLoc.getBlockZ());
            boolean actualLog = isSameLogFamily(baseMat, current.getType());
            VirtualLog virtualLog = virtualByLocation.get(currentLoc);
            // A virtual log counts only where the world block is currently air; if something else
            // stands there, the remembered data is ignored.
            boolean virtualBridge = !actualLog
                    && current.getType().isAir()
                    && virtualLog != null
                    && isSameLogFamily(baseMat, virtualLog.data().getMaterial());

            if (!actualLog && !virtualBridge) {
                continue;
            }

            if (actualLog) {
                logs.add(current);
            } else {
                usedVirtualLogs.add(virtualLog);
            }

            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }

                        int nextX = currentLoc.getBlockX() + dx;
                        int nextY = currentLoc.getBlockY() + dy;
                        int nextZ = currentLoc.getBlockZ() + dz;

                        // worldMax is getMaxHeight() - 1 because the maximum height itself is not
                        // a valid block Y.
                        if (nextY < worldMin || nextY > worldMax) {
                            continue;
                        }

                        if (nextY < baseY - MAX_DOWN || nextY > baseY + MAX_UP) {
                            continue;
                        }

                        // Distances are measured from the start, not from the current block, so a
                        // winding branch cannot drift past the box. For example, with start X 100,
                        // X 109 is rejected.
                        if (Math.abs(nextX - baseX) > MAX_HORIZONTAL_DISTANCE || Math.abs(nextZ - baseZ) > MAX_HORIZONTAL_DISTANCE) {
                            continue;
                        }

                        Location nextLoc = new Location(world, nextX, nextY, nextZ);
                        // Positions are marked visited before their type is checked. Each position
                        // is therefore examined once, even if many neighbours reach it, and
                        // non-log positions are never retried.
                        if (!visited.add(nextLoc)) {
                            continue;
                        }

                        Block next = world.getBlockAt(nextX, nextY, nextZ);
                        VirtualLog nextVirtual = virtualByLocation.get(nextLoc);
                        if (isSameLogFamily(baseMat, next.getType()) || (next.getType().isAir() && nextVirtual != null)) {
                            queue.addLast(nextLoc);
                        }
                    }
                }
            }
        }

        return splitByRootCluster(start, logs, usedVirtualLogs);
    }

    /**
     * When the scan reached several neighbouring trees, keeps only the logs
     * belonging to the trunk base closest to the start block.
     */
    private static LogScan splitByRootCluster(final Block start, final Set<Block> logs, final Set<VirtualLog> virtualLogs) {
        // With fewer than two entries there is nothing to split.
        if (logs.size() + virtualLogs.size() < 2) {
            return new LogScan(Set.copyOf(logs), Set.copyOf(virtualLogs));
        }

        // minY is the lowest Y among real and virtual logs; the start's Y is used only if no real
        // log was found.
        int minY = logs.stream().mapToInt(Block::getY).min().orElse(start.getY());
        for (VirtualLog virtualLog : virtualLogs) {
            minY = Math.min(minY, virtualLog.location().getBlockY());
        }

        Map<Column, Integer> lowestByColumn = new HashMap<>();
        for (Block log : logs) {
            Column column = new Column(log.getX(), log.getZ());
            lowestByColumn.merge(column, log.getY(), Math::min);
        }
        for (VirtualLog virtualLog : virtualLogs) {
            Location loc = virtualLog.location();
            Column column = new Column(loc.getBlockX(), loc.getBlockZ());
            lowestByColumn.merge(column, loc.getBlockY(), Math::min);
        }

        // Columns reaching down close to the lowest log count as trunk bases
        Set<Column> baseColumns = new HashSet<>();
        for (Map.Entry<Column, Integer> entry : lowestByColumn.entrySet()) {
            // For example, if the lowest log is at Y 64, columns whose lowest block is at Y 67 or
            // below count as bases. A branch column starting at Y 70 does not.
            if (entry.getValue() <= minY + 3) {
                baseColumns.add(entry.getKey());
            }
        }

        // Base columns that touch, diagonals included, form one cluster, so a 2 by 2 trunk counts
        // as a single base.
        List<Set<Column>> clusters = clusterBaseColumns(baseColumns);
        if (clusters.size() <= 1) {
            return new LogScan(Set.copyOf(logs), Set.copyOf(virtualLogs));
        }

        // The target is the cluster with the smallest Manhattan distance to the start column. On a
        // tie the earlier index wins, and that index follows HashSet iteration order.
        int targetCluster = 0;
        int targetScore = Integer.MAX_VALUE;
        Column startColumn = new Column(start.getX(), start.getZ());
        for (int i = 0; i < clusters.size(); i++) {
            int score = distanceToCluster(startColumn, clusters.get(i));
            if (score < targetScore) {
                targetScore = score;
                targetCluster = i;
            }
        }

        Set<Block> filteredLogs = new HashSet<>();
        for (Block log : logs) {
            Column column = new Column(log.getX(), log.getZ());
            // A column is kept unless another cluster is strictly closer, so columns equally
            // distant from two bases stay with the target.
            if (belongsToCluster(column, clusters, targetCluster)) {
                filteredLogs.add(log);
            }
        }
        // The start is added back so it is kept even when its column lies nearer another cluster.
        filteredLogs.add(start);

        Set<VirtualLog> filteredVirtual = new HashSet<>();
        for (VirtualLog virtualLog : virtualLogs) {
            Location loc = virtualLog.location();
            Column column = new Column(loc.getBlockX(), loc.getBlockZ());
            if (belongsToCluster(column, clusters, targetCluster)) {
                filteredVirtual.add(virtualLog);
            }
        }

        return new LogScan(Set.copyOf(filteredLogs), Set.copyOf(filteredVirtual));
    }

    private record Column(int x, int z) {
    }

    /**
     * Each round takes any unvisited column and floods over neighbours within 1 in X and Z. A copy
     * of unvisited is iterated because removing from the set while iterating it would throw
     * ConcurrentModificationException.
     */
    private static List<Set<Column>> clusterBaseColumns(final Set<Column> columns) {
        List<Set<Column>> clusters = new ArrayList<>();
        Set<Column> unvisited = new HashSet<>(columns);

        while (!unvisited.isEmpty()) {
            Column seed = unvisited.iterator().next();
            Set<Column> cluster = new HashSet<>();
            Deque<Column> queue = new ArrayDeque<>();
            queue.add(seed);
            unvisited.remove(seed);

            while (!queue.isEmpty()) {
                Column current = queue.removeFirst();
                cluster.add(current);
                for (Column candidate : new HashSet<>(unvisited)) {
                    if (Math.abs(candidate.x() - current.x()) <= 1 && Math.abs(candidate.z() - current.z()) <= 1) {
                        unvisited.remove(candidate);
                        queue.addLast(candidate);
                    }
                }
            }

            clusters.add(cluster);
        }

        return clusters;
    }

    /**
     * Compares the column's distance to the target cluster with its distance to every other
     * cluster; only a strictly smaller distance elsewhere excludes it.
     */
    private static boolean belongsToCluster(final Column column, final List<Set<Column>> clusters, final int targetCluster) {
        int targetDistance = distanceToCluster(column, clusters.get(targetCluster));
        for (int i = 0; i < clusters.size(); i++) {
            if (i == targetCluster) {
                continue;
            }
            if (distanceToCluster(column, clusters.get(i)) < targetDistance) {
                return false;
            }
        }
        return true;
    }

    private static int distanceToCluster(final Column column, final Set<Column> cluster) {
        int best = Integer.MAX_VALUE;
        for (Column base : cluster) {
            int distance = Math.abs(column.x() - base.x()) + Math.abs(column.z() - base.z());
            best = Math.min(best, distance);
        }
        return best;
    }

    /**
     * Examples: STRIPPED_OAK_WOOD becomes OAK_LOG and CRIMSON_HYPHAE becomes CRIMSON_STEM. Other
     * names pass through unchanged, so a non-log material matches only itself.
     */
    public static String normalizedLogFamily(final Material material) {
        String name = material.name();
        if (name.startsWith("STRIPPED_")) {
            name = name.substring("STRIPPED_".length());
        }
        if (name.endsWith("_WOOD")) {
            return name.substring(0, name.length() - "_WOOD".length()) + "_LOG";
        }
        if (name.endsWith("_HYPHAE")) {
            return name.substring(0, name.length() - "_HYPHAE".length()) + "_STEM";
        }
        return name;
    }

    public static boolean isSameLogFamily(final Material a, final Material b) {
        return normalizedLogFamily(a).equals(normalizedLogFamily(b));
    }

    /**
     * Rotation stays zero so these locations equal the ones built in the search loop.
     */
    private static Location blockLocation(final Block block) {
        return new Location(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    private static Location blockLocation(final Location location) {
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
