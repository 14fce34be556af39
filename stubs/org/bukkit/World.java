// Stand-in for the Paper server's API, written for this project: a world held in memory, blocks by
// position, air where nothing was set, heights -64 to 320. Dropped items, particles and sounds are
// kept in lists for the caller to read.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class World {
    /** One particle shown: its type, where, and its data (block data, dust options) or null. */
    public record Effect(Particle particle, Location location, Object data) {
    }

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final List<ItemStack> dropped = new ArrayList<>();
    private final List<Effect> particles = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name);
    }

    /**
     * These are the same for every world here, while on the server they depend on the dimension,
     * such as 0 to 256 in the Nether.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The stored data at a position, air where nothing was set; the block reads and writes here. */
    public BlockData getData(int x, int y, int z) {
        BlockData data = blocks.get(List.of(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    public void setData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), data.clone());
        }
    }

    /**
     * The location is ignored and nothing is returned, while Bukkit spawns the item there and
     * returns the Item entity.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        dropped.add(item.clone());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        particles.add(new Effect(particle, location.clone(), null));
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) {
        particles.add(new Effect(particle, location.clone(), data));
    }

    /**
     * The location, volume and pitch are dropped, and only the sound is kept.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
    }

    public List<ItemStack> getDropped() {
        return dropped;
    }

    public List<Effect> getParticles() {
        return particles;
    }

    public List<Sound> getSounds() {
        return sounds;
    }
}
