// Stand-in for the Paper server's API, written for this project: one position of a world; equal to
// any other Block of the same world and position.
package org.bukkit.block;

import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public Material getType() {
        return world.getData(x, y, z).getMaterial();
    }

    public void setType(Material type) {
        world.setData(x, y, z, type.createBlockData());
    }

    public BlockData getBlockData() {
        return world.getData(x, y, z);
    }

    /**
     * applyPhysics is ignored, so no neighbour updates ever happen, whichever value is passed.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setData(x, y, z, data);
    }

    /** The block's own item, nothing for air. */
    public List<ItemStack> getDrops(ItemStack tool, Entity entity) {
        // The tool and the entity are ignored. On the server, loot tables decide, so leaves broken
        // without shears do not drop themselves.
        return getType().isAir() ? List.of() : List.of(new ItemStack(getType(), 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && world == block.world && x == block.x && y == block.y && z == block.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
