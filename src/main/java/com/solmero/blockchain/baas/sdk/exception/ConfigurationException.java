package com.solmero.blockchain.baas.sdk.exception;

/**
 * Thrown when the configuration file cannot be loaded or lacks what a chain or channel needs.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * As with Exception, the message becomes the cause's toString.
     */
    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
