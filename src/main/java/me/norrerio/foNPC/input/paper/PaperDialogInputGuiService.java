/*
 * Shows Paper's native dialog screens for search, text and number prompts, each built from a
 * DialogTemplate and a placeholder map. Each public method builds the map and a lambda that
 * re-runs the same request on the fallback service, then hands both to openTextDialog, which
 * assembles a one-field confirmation dialog with confirm and cancel buttons. Button clicks arrive
 * as click callbacks that check the clicking player, then move to the main thread to call onSubmit
 * or onCancel. The first exception while building or showing a dialog switches this instance to
 * the fallback for all later calls.
 */
package me.norrerio.foNPC.input.paper;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import me.norrerio.foNPC.input.DialogPrompt;
import me.norrerio.foNPC.input.DialogTemplateStore;
import me.norrerio.foNPC.input.InputGuiService;
import me.norrerio.foNPC.service.MessageService;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperDialogInputGuiService implements InputGuiService {
    /**
     * Key of the single text input; readText must use the same key to read the submitted value.
     */
    private static final String INPUT_KEY = "value";
    /**
     * Each button callback may fire at most once and expires after five minutes, so late or
     * repeated clicks do nothing.
     */
    private static final ClickCallback.Options CALLBACK_OPTIONS = ClickCallback.Options.builder()
            .uses(1)
            .lifetime(Duration.ofMinutes(5))
            .build();

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final DialogTemplateStore templates;
    private final InputGuiService fallback;
    private final Set<UUID> warnedRuntimeFallbackAdmins = ConcurrentHashMap.newKeySet();
    /**
     * Set after the first failure and never cleared; volatile so that callers on any thread see
     * the switch to fallback.
     */
    private volatile boolean disabledForSession;

    public PaperDialogInputGuiService(JavaPlugin plugin, MessageService messages, DialogTemplateStore templates, InputGuiService fallback) {
        this.plugin = plugin;
        this.messages = messages;
        this.templates = templates;
        this.fallback = fallback;
    }

    @Override
    public boolean openSearch(Player player, String currentValue, Consumer<String> onSubmit, Runnable onCancel) {
        Map<String, String> replacements = new HashMap<>();
        // Search templates only get {current}; a null value renders as empty text.
        replacements.put("current", currentValue == null ? "" : currentValue);
        return openTextDialog(
                player,
                templates.searchTemplate(),
                replacements,
                onSubmit,
                onCancel,
                () -> fallback.openSearch(player, currentValue, onSubmit, onCancel)
        );
    }

    @Override
    public boolean openTextInput(Player player, DialogPrompt prompt, Consumer<String> onSubmit, Runnable onCancel) {
        return openTextDialog(
                player,
                templates.textTemplate(),
                replacements(prompt),
                onSubmit,
                onCancel,
                () -> fallback.openTextInput(player, prompt, onSubmit, onCancel)
        );
    }

    @Override
    public boolean openNumberInput(Player player, DialogPrompt prompt, Consumer<String> onSubmit, Runnable onCancel) {
        return openTextDialog(
                player,
                templates.numberTemplate(),
                replacements(prompt),
                onSubmit,
                onCancel,
                () -> fallback.openNumberInput(player, prompt, onSubmit, onCancel)
        );
    }

    private boolean openTextDialog(
            Player player,
            DialogTemplateStore.DialogTemplate template,
            Map<String, String> replacements,
            Consumer<String> onSubmit,
            Runnable onCancel,
            BooleanSupplier fallbackAction
    ) {
        if (disabledForSession) {
            return fallbackAction.getAsBoolean();
        }

        try {
            Dialog dialog = Dialog.create(builder -> builder.empty()
                    .base(DialogBase.builder(component(render(template.title(), replacements)))
                            .externalTitle(component(render(template.title(), replacements)))
                            .canCloseWithEscape(false)
                            .pause(false)
                            .afterAction(DialogBase.DialogAfterAction.CLOSE)
                            .body(body(template, replacements))
                            .inputs(List.of(DialogInput.text(INPUT_KEY, component(render(template.fieldLabel(), replacements)))
                                    .initial(render(template.initialValue(), replacements))
                                    .maxLength(Math.max(1, template.maxLength()))
                                    .width(Math.max(1, template.inputWidth()))
                                    .build()))
                            .build())
                    .type(DialogType.confirmation(
                            button(template.confirmButton(), template.buttonWidth(), replacements, submitAction(player, onSubmit)),
                            button(template.cancelButton(), template.buttonWidth(), replacements, cancelAction(player, onCancel))
                    )));

            // showDialog is reached because Player is an Audience, which DialogCompatibility
            // checked before this class was created.
            player.showDialog(dialog);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // The flag is set first so that this fallback call and every later request skip native
            // dialogs; the admin is told once, and the request still completes through the
            // fallback.
            disabledForSession = true;
            messages.logWarning("Could not open native dialog, falling back to chat input: " + exception.getMessage());
            warnRuntimeFallback(player);
            return fallbackAction.getAsBoolean();
        }
    }

    private List<DialogBody> body(DialogTemplateStore.DialogTemplate template, Map<String, String> replacements) {
        // Body lines are joined with newlines before substitution; for example ["Set {field}",
        // "Now: {current}"] with field=name and current=7 renders "Set name\nNow: 7".
        String rendered = render(String.join("\n", template.body()), replacements);
        // A body that renders empty or whitespace-only produces no body element rather than a
        // blank message.
        if (rendered.isBlank()) {
            return List.of();
        }

        return List.of(DialogBody.plainMessage(component(rendered), Math.max(1, template.bodyWidth())));
    }

    private ActionButton button(String label, int width, Map<String, String> replacements, DialogAction action) {
        return ActionButton.create(component(render(label, replacements)), Component.empty(), Math.max(1, width), action);
    }

    private DialogAction submitAction(Player player, Consumer<String> onSubmit) {
        // Captures only the UUID, not the Player, so the callback looks up the current online
        // player when it runs.
        UUID playerId = player.getUniqueId();
        return DialogAction.customClick((view, audience) -> {
            if (!isExpectedPlayer(audience, playerId)) {
                return;
            }
            String input = readText(view);
            // The scheduled task runs on the main server thread, and the online check there covers
            // a player who quit between the click and the task.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player online = plugin.getServer().getPlayer(playerId);
                if (online != null && online.isOnline()) {
                    // Surrounding whitespace is trimmed, so "  42 " reaches onSubmit as "42";
                    // missing text arrives as an empty string.
                    onSubmit.accept(input.trim());
                }
            });
        }, CALLBACK_OPTIONS);
    }

    private DialogAction cancelAction(Player player, Runnable onCancel) {
        UUID playerId = player.getUniqueId();
        return DialogAction.customClick((view, audience) -> {
            if (!isExpectedPlayer(audience, playerId)) {
                return;
            }
            // Same thread hop and online check as submit; the dialog contents are not read on
            // cancel.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player online = plugin.getServer().getPlayer(playerId);
                if (online != null && online.isOnline()) {
                    onCancel.run();
                }
            });
        }, CALLBACK_OPTIONS);
    }

    private boolean isExpectedPlayer(Audience audience, UUID playerId) {
        // Rejects clicks from any audience other than the player the dialog was built for,
        // including audiences that are not players.
        return audience instanceof Player player && player.getUniqueId().equals(playerId);
    }

    private void warnRuntimeFallback(Player player) {
        // Mirrors the fallback's notice but keeps its own set, and it is not gated by
        // warn-on-fallback.
        if (player == null || !player.hasPermission(MessageService.ADMIN_PERMISSION)) {
            return;
        }
        if (warnedRuntimeFallbackAdmins.add(player.getUniqueId())) {
            messages.sendKey(player, "native-dialogs.unavailable", "{bad}Native dialogs unavailable{muted}; using chat input mode.");
        }
    }

    private String readText(DialogResponseView view) {
        // A null view and a missing value both read as empty text.
        if (view == null) {
            return "";
        }
        String value = view.getText(INPUT_KEY);
        return value == null ? "" : value;
    }

    private Component component(String text) {
        // messages.guiText is applied first, and its result is then parsed as section-sign legacy
        // colour codes.
        return LegacyComponentSerializer.legacySection().deserialize(messages.guiText(text));
    }

    private String render(String value, Map<String, String> replacements) {
        String rendered = value == null ? "" : value;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Plain literal replacement per key; placeholders without a map entry stay in the
            // text, so "{min}-{max}" with only min=1 gives "1-{max}".
            rendered = rendered.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return rendered;
    }

    private Map<String, String> replacements(DialogPrompt prompt) {
        Map<String, String> replacements = new HashMap<>();
        // Extra replacements are copied first, so the six built-in keys below overwrite any entry
        // with the same name.
        if (prompt.replacements() != null) {
            replacements.putAll(prompt.replacements());
        }
        replacements.put("title", prompt.title() == null ? "" : prompt.title());
        replacements.put("body", prompt.body() == null ? "" : prompt.body());
        replacements.put("field", prompt.field() == null ? "" : prompt.field());
        replacements.put("current", prompt.currentValue() == null ? "" : prompt.currentValue());
        replacements.put("min", prompt.minValue() == null ? "" : prompt.minValue());
        replacements.put("max", prompt.maxValue() == null ? "" : prompt.maxValue());
        return replacements;
    }
}
