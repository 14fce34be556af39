// Stand-in for WorldGuard, written for this project: only what the plug-in calls.
package com.sk89q.worldguard.protection.flags;

public record StateFlag(String name) {
}
