package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/**
 * Stand-in of the Paper API (not the server): an element of a dialog's body.
 */
public interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody(contents, width);
    }
}
