// Stand-in for the Paper server's API, written for this project: a player breaks a block; when
// nobody cancels it, the block turns to air and drops its items if isDropItems.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent {
    public BlockBreakEvent(Block block, Player player) {
        super(block, player);
    }

    /** Drops stay on: the stand-in has nothing that turns them off. */
    public boolean isDropItems() {
        return true;
    }
}
