package org.bukkit.configuration;

/**
 * Stand-in of the Paper API (not the server): thrown when a configuration's text cannot be read.
 */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
