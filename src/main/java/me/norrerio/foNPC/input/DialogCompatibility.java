/*
 * Decides once, at startup, whether player input uses Paper's native dialogs or falls back to
 * chat. detect reads two config flags, probes the plugin's class loader for the dialog API and
 * logs a warning when dialogs are enabled but unavailable. It packs the outcome into an immutable
 * instance whose two getters are read by the service factory. For example, enabled=true and
 * warn-on-fallback=true on a server without the API give useNativeDialogs false and warnOnFallback
 * true.
 */
package me.norrerio.foNPC.input;

import java.util.List;

import me.norrerio.foNPC.service.MessageService;

import org.bukkit.plugin.java.JavaPlugin;

public final class DialogCompatibility {
    /**
     * Every name here must resolve for native dialogs to count as supported; one missing class is
     * enough to fall back.
     */
    private static final List<String> REQUIRED_CLASSES = List.of(
            "io.papermc.paper.dialog.Dialog",
            "io.papermc.paper.registry.data.dialog.DialogBase",
            "io.papermc.paper.registry.data.dialog.type.DialogType",
            "io.papermc.paper.registry.data.dialog.input.DialogInput",
            "io.papermc.paper.registry.data.dialog.action.DialogAction",
            "net.kyori.adventure.audience.Audience",
            "net.kyori.adventure.dialog.DialogLike"
    );

    private final boolean serverSupportsNativeDialogs;
    private final boolean useNativeDialogs;
    /**
     * Holds the combined result from detect, not the raw config flag: it is true only when dialogs
     * are enabled, the flag is on and the API is missing.
     */
    private final boolean warnOnFallback;

    private DialogCompatibility(boolean serverSupportsNativeDialogs, boolean useNativeDialogs, boolean warnOnFallback) {
        this.serverSupportsNativeDialogs = serverSupportsNativeDialogs;
        this.useNativeDialogs = useNativeDialogs;
        this.warnOnFallback = warnOnFallback;
    }

    public static DialogCompatibility detect(JavaPlugin plugin, MessageService messages) {
        // Both flags default to true when the keys are absent.
        boolean configAllowsNativeDialogs = plugin.getConfig().getBoolean("native-dialogs.enabled", true);
        boolean warnOnFallback = plugin.getConfig().getBoolean("native-dialogs.warn-on-fallback", true);
        boolean supported = hasRequiredClasses(plugin);

        if (configAllowsNativeDialogs && !supported) {
            messages.logWarning("Native dialogs are enabled, but this server does not provide Paper's Dialog API. Falling back to chat input.");
        }

        boolean useNative = configAllowsNativeDialogs && supported;
        // With dialogs disabled in config, no fallback warning is requested even on a server
        // lacking the API, because chat input is then the configured mode.
        boolean showFallbackWarning = configAllowsNativeDialogs && warnOnFallback && !supported;
        return new DialogCompatibility(supported, useNative, showFallbackWarning);
    }

    public boolean useNativeDialogs() {
        return useNativeDialogs;
    }

    public boolean warnOnFallback() {
        return warnOnFallback;
    }

    private static boolean hasRequiredClasses(JavaPlugin plugin) {
        ClassLoader classLoader = plugin.getClass().getClassLoader();
        for (String className : REQUIRED_CLASSES) {
            try {
                // Passing false loads the class without running static initializers; LinkageError
                // is caught too, so a class that exists but fails to link counts as unsupported.
                Class.forName(className, false, classLoader);
            } catch (ClassNotFoundException | LinkageError ignored) {
                return false;
            }
        }
        try {
            Class<?> playerClass = Class.forName("org.bukkit.entity.Player", false, classLoader);
            Class<?> audienceClass = Class.forName("net.kyori.adventure.audience.Audience", false, classLoader);
            Class<?> dialogLikeClass = Class.forName("net.kyori.adventure.dialog.DialogLike", false, classLoader);
            // Present classes are not enough. Audience must declare showDialog(DialogLike) and
            // Player must be an Audience, because the Paper service calls showDialog on the
            // Player.
            audienceClass.getMethod("showDialog", dialogLikeClass);
            return audienceClass.isAssignableFrom(playerClass);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
            return false;
        }
    }
}
