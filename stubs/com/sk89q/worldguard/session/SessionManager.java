// Stand-in for WorldGuard, written for this project: only what the plug-in calls. Bypass is granted per player, in every world.
package com.sk89q.worldguard.session;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

public class SessionManager {
    /**
     * The world is ignored. WorldGuard checks the bypass permission for the given world.
     */
    public boolean hasBypass(LocalPlayer player, World world) {
        return WorldGuardPlugin.inst().hasBypass(player.uniqueId());
    }
}
