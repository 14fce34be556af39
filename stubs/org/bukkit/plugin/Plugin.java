// Stand-in for the Paper server's API, written for this project.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
