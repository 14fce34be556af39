// Stand-in for the Paper server's API, written for this project: the block and item types it uses.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;

public enum Material {
    AIR, GRASS_BLOCK(true), DIRT(true), MUD(true),
    OAK_LOG(true), SPRUCE_LOG(true), BIRCH_LOG(true), JUNGLE_LOG(true), ACACIA_LOG(true), DARK_OAK_LOG(true),
    CHERRY_LOG(true), MANGROVE_LOG(true), PALE_OAK_LOG(true), CRIMSON_STEM(true), WARPED_STEM(true), BAMBOO(true),
    OAK_LEAVES(true), AZALEA_LEAVES(true), FLOWERING_AZALEA_LEAVES(true), SPRUCE_LEAVES(true), BIRCH_LEAVES(true),
    JUNGLE_LEAVES(true), ACACIA_LEAVES(true), DARK_OAK_LEAVES(true), CHERRY_LEAVES(true), MANGROVE_LEAVES(true),
    PALE_OAK_LEAVES(true), NETHER_WART_BLOCK(true), WARPED_WART_BLOCK(true), SHROOMLIGHT(true),
    MANGROVE_ROOTS(true), MUDDY_MANGROVE_ROOTS(true), BEE_NEST(true),
    COCOA, VINE, MANGROVE_PROPAGULE, PALE_HANGING_MOSS,
    OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING, JUNGLE_SAPLING, ACACIA_SAPLING, DARK_OAK_SAPLING, CHERRY_SAPLING,
    PALE_OAK_SAPLING, BAMBOO_SAPLING, CRIMSON_FUNGUS, WARPED_FUNGUS,
    WOODEN_AXE, STONE_AXE, COPPER_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE, STICK, PLAYER_HEAD;

    private final boolean solid;

    Material() {
        this(false);
    }

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }

    /** Fresh block data in the game's default state: leaves start at distance 7, not persistent. */
    public BlockData createBlockData() {
        // Only leaves get properties here, and item types such as IRON_AXE still get block data,
        // while Bukkit throws for materials that are not blocks.
        return name().endsWith("_LEAVES") ? new Leaves(this) : new BlockData(this);
    }

    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
