/*
 * Contract for asking a player for a string through a search, text or number form, with the answer
 * delivered to onSubmit or a cancel signalled through onCancel; each method returns a boolean.
 */
package me.norrerio.foNPC.input;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public interface InputGuiService {
    boolean openSearch(Player player, String currentValue, Consumer<String> onSubmit, Runnable onCancel);

    boolean openTextInput(Player player, DialogPrompt prompt, Consumer<String> onSubmit, Runnable onCancel);

    boolean openNumberInput(Player player, DialogPrompt prompt, Consumer<String> onSubmit, Runnable onCancel);
}
