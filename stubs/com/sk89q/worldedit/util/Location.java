// Stand-in for WorldEdit, written for this project: a point in a world.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.world.World;

public record Location(World extent, double x, double y, double z) {
}
