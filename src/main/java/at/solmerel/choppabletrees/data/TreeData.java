package at.solmerel.choppabletrees.data;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;

/**
 * Stores the remaining health of trees that have been hit, keyed by block
 * location. This lives in memory for the current server session.
 */
public final class TreeData {

    private static final Map<String, Integer> treeHealth = new HashMap<>();

    private TreeData() {
    }

    public static int damageTree(Location loc, int maxHealth, int damage) {
        String key = locToString(loc);
        // The first hit on a block starts from maxHealth, and a negative maxHealth counts as 0.
        int health = treeHealth.getOrDefault(key, Math.max(0, maxHealth));
        // Negative damage counts as 0, so a hit never heals, and health stops at 0. For example,
        // health 5 and damage 7 gives 0.
        health = Math.max(0, health - Math.max(0, damage));
        treeHealth.put(key, health);
        return health;
    }


    public static void resetTree(Location loc) {
        treeHealth.remove(locToString(loc));
    }

    public static void clear() {
        treeHealth.clear();
    }

    private static String locToString(Location loc) {
        // The key uses the world key and the block coordinates, so any two positions inside the
        // same block share one entry.
        return loc.getWorld().getKey() + "," + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }
}
