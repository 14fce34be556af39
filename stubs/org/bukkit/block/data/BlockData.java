// Stand-in for the Paper server's API, written for this project: a block's type and its state
// properties, written in the game's form minecraft:oak_leaves[distance=1,persistent=false].
package org.bukkit.block.data;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;
    protected final Map<String, String> properties = new TreeMap<>();

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * Lists only the properties stored here, while the server writes every property of the block,
     * such as waterlogged on leaves.
     */
    public String getAsString() {
        String name = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        if (properties.isEmpty()) {
            return name;
        }
        return name + properties.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }

    /** Reads the form that getAsString writes; an unknown block type throws. */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        Material material = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
        if (material == null) {
            throw new IllegalArgumentException("Unknown block data: " + text);
        }
        BlockData data = material.createBlockData();
        if (open >= 0) {
            // Any key and value are stored unchecked, while the server rejects a property the
            // block does not have with IllegalArgumentException.
            for (String pair : text.substring(open + 1, text.lastIndexOf(']')).split(",")) {
                String[] parts = pair.split("=", 2);
                data.properties.put(parts[0].trim(), parts[1].trim());
            }
        }
        return data;
    }

    @Override
    public BlockData clone() {
        BlockData copy = material.createBlockData();
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && material == data.material && properties.equals(data.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, properties);
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
