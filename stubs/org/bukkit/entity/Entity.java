// Stand-in for the Paper server's API, written for this project.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();
}
