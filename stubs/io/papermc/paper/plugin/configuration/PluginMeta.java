// Stand-in for the Paper API, written here for the console server in stubs/standin.
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says of a plugin. */
public interface PluginMeta {
    String getVersion();
}
