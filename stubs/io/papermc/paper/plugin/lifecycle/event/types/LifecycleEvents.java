// Stand-in for the Paper API, written here for the console server in stubs/standin.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEvents {
    /** Fired once the plugin is enabled; its handlers get the command registrar. */
    public static final String COMMANDS = "commands";

    private LifecycleEvents() {
    }
}
