// Stand-in for the Paper server's API, written for this project: a player breaks a block; when
// nobody cancels it, the block turns to air and drops its items if isDropItems.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent {
    private boolean dropItems = true;

    public BlockBreakEvent(Block block, Player player) {
        super(block, player);
    }

    public boolean isDropItems() {
        return dropItems;
    }

    public void setDropItems(boolean dropItems) {
        this.dropItems = dropItems;
    }
}
