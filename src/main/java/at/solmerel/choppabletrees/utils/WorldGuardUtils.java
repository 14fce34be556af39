/*
 * Answers whether a player may build at a location under WorldGuard region rules. When WorldGuard
 * is absent or disabled, or no player is given, building is allowed. Players with region bypass
 * are always allowed, and any runtime failure inside WorldGuard denies.
 */
package at.solmerel.choppabletrees.utils;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class WorldGuardUtils {

    /**
     * Null means not yet checked. The first call fixes the answer for the rest of the session,
     * even if WorldGuard is enabled or disabled later.
     */
    private static Boolean hasWorldGuard;

    private WorldGuardUtils() {
    }

    public static boolean isWorldGuardLoaded() {
        if (hasWorldGuard == null) {
            Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
            hasWorldGuard = wg != null && wg.isEnabled();
        }
        return hasWorldGuard;
    }

    public static boolean canBuildHere(final Player player, final Location loc) {
        if (player == null || !isWorldGuardLoaded()) {
            return true;
        }

        try {
            LocalPlayer localPlayer = WorldGuardPlugin.inst().wrapPlayer(player);
            World world = BukkitAdapter.adapt(player.getWorld());

            // Bypass is checked against the player's current world, not the world of the location
            // being tested.
            if (WorldGuard.getInstance().getPlatform().getSessionManager().hasBypass(localPlayer, world)) {
                return true;
            }

            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            RegionQuery query = container.createQuery();

            // Tests the BUILD flag state at the location for this player through a fresh region
            // query.
            return query.testState(BukkitAdapter.adapt(loc), localPlayer, Flags.BUILD);
        } catch (RuntimeException ex) {
            // Any runtime exception from the WorldGuard calls is treated as a denial, not as
            // permission.
            return false;
        }
    }
}
