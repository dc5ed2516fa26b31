package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

/**
 * Stand-in of the Paper API (not the server): what a dialog button does when pressed.
 */
public interface DialogAction {

    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    /** Runs server-side code; its options limit how often and how long it can be run. */
    final class CustomClickAction implements DialogAction {
        private final DialogActionCallback callback;
        private final ClickCallback.Options options;
        private final long createdNanos = System.nanoTime();
        private final AtomicInteger uses = new AtomicInteger();

        private CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = callback;
            this.options = options;
        }

        public DialogActionCallback callback() {
            return callback;
        }

        public ClickCallback.Options options() {
            return options;
        }

        /**
         * Runs the callback unless its lifetime has passed or its uses are spent (a negative
         * count allows any number); returns whether it ran.
         */
        public boolean run(DialogResponseView response, Audience audience) {
            Duration age = Duration.ofNanos(System.nanoTime() - createdNanos);
            if (options != null && age.compareTo(options.lifetime()) > 0) {
                return false;
            }
            int used = uses.incrementAndGet();
            if (options != null && options.uses() >= 0 && used > options.uses()) {
                return false;
            }
            callback.accept(response, audience);
            return true;
        }
    }
}
