// Stand-in for WorldGuard, written for this project: only what the plug-in calls. A flag is denied inside any region that denies building, allowed elsewhere.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionQuery {
    /**
     * The player and the flags are ignored. In WorldGuard, the flags asked for and the player's
     * region membership decide the answer.
     */
    public boolean testState(Location location, LocalPlayer player, StateFlag... flags) {
        return !WorldGuardPlugin.inst().isDenied(location);
    }
}
