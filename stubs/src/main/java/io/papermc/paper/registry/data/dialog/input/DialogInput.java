package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Stand-in of the Paper API (not the server): a dialog field whose value is sent under its key.
 */
public interface DialogInput {

    String key();

    Component label();

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }
}
