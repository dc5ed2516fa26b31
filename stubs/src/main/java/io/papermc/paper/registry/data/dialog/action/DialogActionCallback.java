package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in of the Paper API (not the server): code run when a player presses a dialog button,
 * with the values the dialog sent and the player who pressed it.
 */
@FunctionalInterface
public interface DialogActionCallback {
    void accept(DialogResponseView response, Audience audience);
}
