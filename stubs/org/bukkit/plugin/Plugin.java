/* Stand-in for the Bukkit API: a plug-in as the plug-in manager lists it. */
package org.bukkit.plugin;

public interface Plugin {
}
