// Stand-in for WorldGuard, written for this project: only what the plug-in calls.
package com.sk89q.worldguard.protection.regions;

public class RegionContainer {
    public RegionQuery createQuery() {
        return new RegionQuery();
    }
}
