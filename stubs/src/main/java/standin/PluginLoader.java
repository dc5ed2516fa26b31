package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in server (not Minecraft): loads a plug-in as a server does, from its jar or from the
 * class path (for tests), and hands the new JavaPlugin its description, data folder and class
 * loader through a thread-local read by JavaPlugin's constructor.
 */
public final class PluginLoader {
    private static final ThreadLocal<Setup> SETUP = new ThreadLocal<>();

    private PluginLoader() {
    }

    /** What a JavaPlugin gets from its loader. */
    public record Setup(PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
    }

    /** Read once by JavaPlugin's constructor. */
    public static Setup takeSetup() {
        Setup setup = SETUP.get();
        SETUP.remove();
        return setup;
    }

    /** Creates the plug-in named by the description's main class, found through the class loader. */
    public static JavaPlugin create(PluginDescriptionFile description, File serverFolder, ClassLoader classLoader)
            throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, classLoader).asSubclass(JavaPlugin.class);
        var constructor = main.getDeclaredConstructor();
        constructor.setAccessible(true);
        SETUP.set(new Setup(description, dataFolder(serverFolder, description.getName()), classLoader));
        try {
            return constructor.newInstance();
        } finally {
            SETUP.remove();
        }
    }

    /** A plug-in with no code of its own, only a name (PlaceholderAPI's stand-in is such a one). */
    public static JavaPlugin createEmpty(PluginDescriptionFile description, File serverFolder) {
        SETUP.set(new Setup(description, dataFolder(serverFolder, description.getName()), PluginLoader.class.getClassLoader()));
        try {
            return new JavaPlugin() {
            };
        } finally {
            SETUP.remove();
        }
    }

    private static File dataFolder(File serverFolder, String name) {
        return new File(new File(serverFolder, "plugins"), name);
    }

    /** plugin.yml from the jar. */
    public static PluginDescriptionFile describeJar(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar + " has no plugin.yml");
            }
            try (InputStream in = file.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /** plugin.yml from the class path of the loader. */
    public static PluginDescriptionFile describeClassPath(ClassLoader loader) throws IOException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml on the class path");
            }
            return new PluginDescriptionFile(in);
        }
    }

    /** The jar's loader: classes from the server first, resources from the jar first. */
    public static URLClassLoader jarLoader(File jar) throws IOException {
        return new URLClassLoader(new URL[] {jar.toURI().toURL()}, PluginLoader.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
    }
}
