package io.papermc.paper.dialog;

/**
 * Stand-in of the Paper API (not the server): the values a player sent with a dialog button.
 */
@FunctionalInterface
public interface DialogResponseView {
    /** The text of the input with that key, or null when the dialog sent no such text. */
    String getText(String key);
}
