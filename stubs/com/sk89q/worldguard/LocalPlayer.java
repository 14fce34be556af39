// Stand-in for WorldGuard, written for this project: only what the plug-in calls. A player, known by id.
package com.sk89q.worldguard;

import java.util.UUID;

public record LocalPlayer(UUID uniqueId) {
}
