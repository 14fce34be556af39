// Stand-in for WorldGuard, written for this project: only what the plug-in calls. It runs as the plug-in "WorldGuard" and
// holds cuboid regions in which building is denied, and the players who bypass them.
package com.sk89q.worldguard.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    private record Region(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        boolean contains(Location loc) {
            return loc.extent().name().equals(world)
                    && loc.x() >= minX && loc.x() < maxX + 1
                    && loc.y() >= minY && loc.y() < maxY + 1
                    && loc.z() >= minZ && loc.z() < maxZ + 1;
        }
    }

    private static WorldGuardPlugin instance;
    private final List<Region> regions = new ArrayList<>();
    private final Set<UUID> bypassing = new HashSet<>();

    public WorldGuardPlugin() {
        instance = this;
    }

    public static WorldGuardPlugin inst() {
        return instance;
    }

    /**
     * Keeps only the player's id. WorldGuard wraps the whole Bukkit player instead.
     */
    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer(player.getUniqueId());
    }

    /** Denies building in the cuboid between two corners, both included. */
    public void denyBuild(World world, int x1, int y1, int z1, int x2, int y2, int z2) {
        regions.add(new Region(world.getName(), Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)));
    }

    public void addBypass(Player player) {
        bypassing.add(player.getUniqueId());
    }

    public boolean hasBypass(UUID player) {
        return bypassing.contains(player);
    }

    public boolean isDenied(Location location) {
        return regions.stream().anyMatch(region -> region.contains(location));
    }
}
