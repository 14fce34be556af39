// Stand-in for the Paper server's API, written for this project: something a plug-in can listen to.
package org.bukkit.event;

public abstract class Event {
}
