package com.solmero.blockchain.baas.sdk.exception.fabric;

/**
 * Thrown when a call into the Fabric SDK fails.
 */
public class FabricException extends Exception {

    public FabricException(String message) {
        super(message);
    }

    /**
     * As with Exception, the message becomes the cause's toString.
     */
    public FabricException(Throwable cause) {
        super(cause);
    }
}
