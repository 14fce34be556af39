// Stand-in for WorldEdit, written for this project: a world, known by its name.
package com.sk89q.worldedit.world;

public record World(String name) {
}
