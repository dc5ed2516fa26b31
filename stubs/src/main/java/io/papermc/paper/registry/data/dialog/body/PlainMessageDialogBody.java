package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/**
 * Stand-in of the Paper API (not the server): a body element that shows a text.
 */
public record PlainMessageDialogBody(Component contents, int width) implements DialogBody {
}
