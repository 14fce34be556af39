// Stand-in for the Paper server's API, written for this project: leaves with their distance to the
// nearest log (1 to 7) and whether they are persistent.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Leaves extends BlockData {
    public Leaves(Material material) {
        super(material);
        properties.put("distance", "7");
        properties.put("persistent", "false");
    }

    public int getDistance() {
        return Integer.parseInt(properties.get("distance"));
    }

    /**
     * Any number is stored, while the server rejects a distance outside 1 to the maximum of 7.
     */
    public void setDistance(int distance) {
        properties.put("distance", String.valueOf(distance));
    }

    public int getMaximumDistance() {
        return 7;
    }

    public boolean isPersistent() {
        return Boolean.parseBoolean(properties.get("persistent"));
    }

    public void setPersistent(boolean persistent) {
        properties.put("persistent", String.valueOf(persistent));
    }
}
