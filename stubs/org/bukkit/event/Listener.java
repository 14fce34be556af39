// Stand-in for the Paper server's API, written for this project: a class whose @EventHandler
// methods the plugin manager calls.
package org.bukkit.event;

public interface Listener {
}
