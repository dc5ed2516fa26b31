/*
 * Factory that picks the input service. It returns the chat fallback when DialogCompatibility
 * rules out native dialogs, and otherwise the Paper dialog service, which receives the fallback to
 * delegate to.
 */
package me.norrerio.foNPC.input;

import java.lang.reflect.Constructor;

import me.norrerio.foNPC.service.MessageService;

import org.bukkit.plugin.java.JavaPlugin;

public final class InputGuiServices {
    private static final String PAPER_SERVICE_CLASS = "me.norrerio.foNPC.input.paper.PaperDialogInputGuiService";

    private InputGuiServices() {
    }

    public static InputGuiService create(JavaPlugin plugin, MessageService messages, DialogTemplateStore templates, DialogCompatibility compatibility) {
        InputGuiService fallback = new FallbackInputGuiService(messages, compatibility.warnOnFallback());
        if (!compatibility.useNativeDialogs()) {
            return fallback;
        }

        try {
            // Loading the Paper implementation by name keeps this class free of compile-time links
            // to the dialog API; true asks for the class to be initialized here.
            Class<?> serviceClass = Class.forName(PAPER_SERVICE_CLASS, true, plugin.getClass().getClassLoader());
            Constructor<?> constructor = serviceClass.getConstructor(JavaPlugin.class, MessageService.class, DialogTemplateStore.class, InputGuiService.class);
            return (InputGuiService) constructor.newInstance(plugin, messages, templates, fallback);
        } catch (ReflectiveOperationException | LinkageError exception) {
            messages.logWarning("Native dialogs were detected but could not be initialized: " + exception.getMessage());
            // This replacement fallback always warns admins, whatever the warn-on-fallback setting
            // says.
            return new FallbackInputGuiService(messages, true);
        }
    }
}
