// Stand-in for the PlaceholderAPI plugin, written here for the console server in stubs/standin.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

/** Holds the registered expansions and resolves text through them. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public boolean register(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public void unregister(PlaceholderExpansion expansion) {
        expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /** Replaces each %identifier_params% through the expansion under identifier; left as it is where none answers. */
    public String setPlaceholders(Player player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            PlaceholderExpansion expansion = expansions.get(match.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, match.group(2));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }
}
