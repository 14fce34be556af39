// Stand-in for the Paper server's API, written for this project.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
