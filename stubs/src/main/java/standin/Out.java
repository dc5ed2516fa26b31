package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in server (not Minecraft): the one place where the stand-in prints what players would see,
 * so that the console server shows it and tests can read it.
 */
public final class Out {
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile boolean echo = true;

    private Out() {
    }

    public static void line(String text) {
        if (echo) {
            System.out.println(text);
        }
        for (Consumer<String> listener : LISTENERS) {
            listener.accept(text);
        }
    }

    public static void addListener(Consumer<String> listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(Consumer<String> listener) {
        LISTENERS.remove(listener);
    }

    public static void setEcho(boolean value) {
        echo = value;
    }
}
