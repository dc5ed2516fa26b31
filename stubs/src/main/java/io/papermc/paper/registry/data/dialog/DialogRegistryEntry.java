package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

/**
 * Stand-in of the Paper API (not the server): what Dialog.create's builder sets, a base and a
 * type.
 */
public record DialogRegistryEntry(DialogBase base, DialogType type) {

    /** Filled in by the code that creates a dialog; Dialog.create reads it back with build(). */
    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase value) {
            base = value;
            return this;
        }

        public Builder type(DialogType value) {
            type = value;
            return this;
        }

        public DialogRegistryEntry build() {
            return new DialogRegistryEntry(base, type);
        }
    }
}
