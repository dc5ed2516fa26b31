package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Stand-in of the Paper API (not the server): a one-line text field as data.
 */
public record TextDialogInput(String key, Component label, String initial, int maxLength, int width)
        implements DialogInput {

    /** Defaults: empty initial text, at most 32 characters, 200 wide. */
    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;
        private int width = 200;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String value) {
            initial = value;
            return this;
        }

        public Builder maxLength(int value) {
            maxLength = value;
            return this;
        }

        public Builder width(int value) {
            width = value;
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, initial, maxLength, width);
        }
    }
}
