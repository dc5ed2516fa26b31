package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Stand-in of the Paper API (not the server): a dialog as the builder left it, kept as data so
 * that the stand-in server can print it and answer it (see standin.Dialogs).
 */
public final class Dialog implements DialogLike {
    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    /** Runs the builder consumer on an empty entry builder and keeps what it set. */
    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        value.accept(() -> builder);
        DialogRegistryEntry entry = builder.build();
        if (entry.base() == null || entry.type() == null) {
            throw new IllegalStateException("A dialog needs a base and a type");
        }
        return new Dialog(entry.base(), entry.type());
    }

    public DialogBase base() {
        return base;
    }

    public DialogType type() {
        return type;
    }

    /** The dialog as console lines: title, body, each input with its initial text, the buttons. */
    public String describe() {
        List<String> lines = new ArrayList<>();
        lines.add(plain(base.title()));
        for (DialogBody body : base.body()) {
            if (body instanceof PlainMessageDialogBody message) {
                lines.add(plain(message.contents()));
            }
        }
        for (DialogInput input : base.inputs()) {
            String initial = input instanceof TextDialogInput text ? text.initial() : "";
            lines.add(plain(input.label()) + ": [" + initial + "]");
        }
        if (type instanceof ConfirmationType confirmation) {
            lines.add("[" + plain(confirmation.yesButton().label()) + "] [" + plain(confirmation.noButton().label()) + "]");
        }
        return String.join("\n", lines);
    }

    /** The plain-text serializer is not on the classpath, so legacy text with its codes removed. */
    private static String plain(Component component) {
        if (component == null) {
            return "";
        }
        return LegacyComponentSerializer.legacySection().serialize(component).replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
