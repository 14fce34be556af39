/*
 * Decides whether an item is a vanilla axe and how much damage it deals to a tree. The damage
 * comes from the plugin's axe-damage map, looked up first by material name and then by display
 * name, with 1 as the fallback. getAxeDamage works on any item, not only those that pass isAxe.
 */
package at.solmerel.choppabletrees.tools;

import at.solmerel.choppabletrees.ChoppableTrees;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class AxeTool {

    private static final Set<Material> VANILLA_AXES = EnumSet.of(
            Material.WOODEN_AXE,
            Material.STONE_AXE,
            Material.COPPER_AXE,
            Material.IRON_AXE,
            Material.GOLDEN_AXE,
            Material.DIAMOND_AXE,
            Material.NETHERITE_AXE
    );

    private AxeTool() {
    }

    public static boolean isAxe(final ItemStack item) {
        return item != null && VANILLA_AXES.contains(item.getType());
    }

    public static int getAxeDamage(final ItemStack item) {
        if (item == null) {
            return 1;
        }

        final ChoppableTrees plugin = ChoppableTrees.getInstance();
        if (plugin == null) {
            return 1;
        }

        Map<String, Integer> cfg = plugin.getAxeDamageConfig();

        // The lookup key is the material name, e.g. DIAMOND_AXE. A negative configured value is
        // clamped to 0, so such an entry yields no damage.
        String matName = item.getType().name().toUpperCase(Locale.ROOT);
        if (cfg != null && cfg.containsKey(matName)) {
            return Math.max(0, cfg.get(matName));
        }

        // The upper-cased display name is tried only when the material has no entry, so a
        // configured material always wins over a custom name.
        if (cfg != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            String display = item.getItemMeta().getDisplayName().toUpperCase(Locale.ROOT);
            if (cfg.containsKey(display)) {
                return Math.max(0, cfg.get(display));
            }
        }

        // Reached for an unmatched item; null items and a missing plugin instance also yield this
        // value earlier.
        return 1;
    }
}
