package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

/**
 * Stand-in of the Paper API (not the server): the kind of a dialog, which sets its buttons.
 */
public interface DialogType {

    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new ConfirmationType(yesButton, noButton);
    }
}
