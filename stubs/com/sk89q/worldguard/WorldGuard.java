// Stand-in for WorldGuard, written for this project: only what the plug-in calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

/**
 * Returns a new platform on every call, while WorldGuard hands out the one platform it holds.
 */
public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public WorldGuardPlatform getPlatform() {
        return new WorldGuardPlatform();
    }
}
