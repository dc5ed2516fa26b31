package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;

import java.util.List;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in server (not Minecraft): does what a player's client does with a shown dialog, so that
 * the console and tests can fill in its text field and press one of its buttons.
 */
public final class Dialogs {
    /** Key answered when the dialog has no single text input to take the key from. */
    private static final String DEFAULT_KEY = "value";

    private Dialogs() {
    }

    /**
     * Presses the cancel button when text is null; otherwise types text into the text field (cut
     * to its maximum length, as the client does) and presses the confirm button. Returns false
     * when there is no confirmation dialog, the button runs no callback, or the callback is spent.
     */
    public static boolean answer(Object dialogLike, Audience who, String text) {
        if (!(dialogLike instanceof Dialog dialog) || !(dialog.type() instanceof ConfirmationType confirmation)) {
            return false;
        }
        ActionButton button = text == null ? confirmation.noButton() : confirmation.yesButton();
        if (button == null || !(button.action() instanceof DialogAction.CustomClickAction action)) {
            return false;
        }
        TextDialogInput field = singleTextInput(dialog.base().inputs());
        String key = field == null ? DEFAULT_KEY : field.key();
        String value = text;
        if (field != null) {
            // The cancel button still sends what the field holds, which is its initial text.
            value = text == null ? field.initial() : text.substring(0, Math.min(text.length(), Math.max(0, field.maxLength())));
        }
        String sent = value;
        DialogResponseView view = requested -> key.equals(requested) ? sent : null;
        return action.run(view, who);
    }

    private static TextDialogInput singleTextInput(List<DialogInput> inputs) {
        List<DialogInput> texts = inputs.stream().filter(TextDialogInput.class::isInstance).toList();
        return texts.size() == 1 ? (TextDialogInput) texts.getFirst() : null;
    }
}
