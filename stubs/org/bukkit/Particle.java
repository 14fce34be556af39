// Stand-in for the Paper server's API, written for this project: the particles the plug-in shows.
package org.bukkit;

public enum Particle {
    BLOCK, BLOCK_MARKER, FALLING_DUST, DUST, HEART;

    public record DustOptions(Color color, float size) {
    }
}
