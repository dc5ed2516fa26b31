package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

/**
 * Stand-in of the Paper API (not the server): a dialog button as data; the stand-in server runs
 * its action when the button is pressed.
 */
public record ActionButton(Component label, Component tooltip, int width, DialogAction action) {
    public static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new ActionButton(label, tooltip, width, action);
    }
}
