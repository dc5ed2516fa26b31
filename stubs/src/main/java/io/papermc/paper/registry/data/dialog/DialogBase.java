package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Stand-in of the Paper API (not the server): the common part of a dialog (title, body, inputs)
 * as data.
 */
public record DialogBase(Component title, Component externalTitle, boolean canCloseWithEscape, boolean pause,
                         DialogAfterAction afterAction, List<DialogBody> body, List<DialogInput> inputs) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    /** What the client does with the dialog after a button is pressed. */
    public enum DialogAfterAction {
        CLOSE
    }

    /** Collects the parts; defaults: closable with escape, pausing, closing after an action. */
    public static final class Builder {
        private final Component title;
        private Component externalTitle;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder externalTitle(Component value) {
            externalTitle = value;
            return this;
        }

        public Builder canCloseWithEscape(boolean value) {
            canCloseWithEscape = value;
            return this;
        }

        public Builder pause(boolean value) {
            pause = value;
            return this;
        }

        public Builder afterAction(DialogAfterAction value) {
            afterAction = value;
            return this;
        }

        public Builder body(List<? extends DialogBody> value) {
            body = List.copyOf(value);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> value) {
            inputs = List.copyOf(value);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, externalTitle, canCloseWithEscape, pause, afterAction, body, inputs);
        }
    }
}
