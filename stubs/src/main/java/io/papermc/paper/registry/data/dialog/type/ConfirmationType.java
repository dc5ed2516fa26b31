package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

/**
 * Stand-in of the Paper API (not the server): a dialog with a confirm and a cancel button.
 */
public record ConfirmationType(ActionButton yesButton, ActionButton noButton) implements DialogType {
}
