// Stand-in for the Paper server's API, written for this project: the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    BLOCK_WOOD_BREAK, BLOCK_STEM_BREAK, BLOCK_BAMBOO_BREAK, BLOCK_AMETHYST_BLOCK_CHIME, BLOCK_NOTE_BLOCK_BASS
}
