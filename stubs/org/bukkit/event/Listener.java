// Stand-in for the Bukkit API, written here for the console server in stubs/standin.
package org.bukkit.event;

public interface Listener {
}
