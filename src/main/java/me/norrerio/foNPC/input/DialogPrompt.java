/*
 * Immutable bundle of the values that a text or number prompt substitutes into a dialog template.
 */
package me.norrerio.foNPC.input;

import java.util.Map;

public record DialogPrompt(
        String title,
        String body,
        String field,
        String currentValue,
        String minValue,
        String maxValue,
        Map<String, String> replacements
) {
    /**
     * Text prompts have no bounds, so min and max are empty strings and there are no extra
     * replacements.
     */
    public static DialogPrompt text(String title, String body, String field, String currentValue) {
        return new DialogPrompt(title, body, field, currentValue, "", "", Map.of());
    }

    public static DialogPrompt number(String title, String body, String field, String currentValue, String minValue, String maxValue) {
        return new DialogPrompt(title, body, field, currentValue, minValue, maxValue, Map.of());
    }
}
