// Stand-in for the Paper server's API, written for this project: a display name and the damage an
// item has taken.
package org.bukkit.inventory.meta;

public class ItemMeta implements Cloneable {
    private String displayName;
    private int damage;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Damage sits on ItemMeta here; Bukkit keeps it on the Damageable meta sub-interface.
     */
    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
