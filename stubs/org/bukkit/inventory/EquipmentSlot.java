// Stand-in for the Paper server's API, written for this project.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
