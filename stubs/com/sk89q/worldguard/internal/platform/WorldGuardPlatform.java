// Stand-in for WorldGuard, written for this project: only what the plug-in calls.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

/**
 * Each getter builds a new object per call, while WorldGuard's platform keeps one session manager
 * and one region container.
 */
public class WorldGuardPlatform {
    public SessionManager getSessionManager() {
        return new SessionManager();
    }

    public RegionContainer getRegionContainer() {
        return new RegionContainer();
    }
}
