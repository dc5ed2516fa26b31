/*
 * Input service that never opens a GUI: every method returns false and never calls onSubmit or
 * onCancel. Its only effect is a one-time chat notice to each admin, and only when warnings are
 * enabled.
 */
package me.norrerio.foNPC.input;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.norrerio.foNPC.service.MessageService;

import org.bukkit.entity.Player;

public final class FallbackInputGuiService implements InputGuiService {
    private final MessageService messages;
    private final boolean warnOnFallback;
    /**
     * Concurrent set of admins already notified; add returns false on a repeat, so each UUID gets
     * the message at most once for the lifetime of this instance.
     */
    private final Set<UUID> warnedAdmins = ConcurrentHashMap.newKeySet();

    public FallbackInputGuiService(MessageService messages, boolean warnOnFallback) {
        this.messages = messages;
        this.warnOnFallback = warnOnFallback;
    }

    @Override
    public boolean openSearch(Player player, String currentValue, Consumer<String> onSubmit, Runnable onCancel) {
        warnOnce(player);
        return false;
    }

    @Override
    public boolean openTextInput(Player player, DialogPrompt prompt, Consumer<String> onSubmit, Runnable onCancel) {
        warnOnce(player);
        return false;
    }

    @Override
    public boolean openNumberInput(Player player, DialogPrompt prompt, Consumer<String> onSubmit, Runnable onCancel) {
        warnOnce(player);
        return false;
    }

    private void warnOnce(Player player) {
        // Null players and players without the admin permission are skipped silently.
        if (!warnOnFallback || player == null || !player.hasPermission(MessageService.ADMIN_PERMISSION)) {
            return;
        }
        if (warnedAdmins.add(player.getUniqueId())) {
            messages.sendKey(player, "native-dialogs.unavailable", "{bad}Native dialogs unavailable{muted}; using chat input mode.");
        }
    }
}
