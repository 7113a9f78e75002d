package com.solmero.blockchain.baas.sdk.dto;

/**
 * Names one block of a channel by its hash.
 */
public class BlockRequest extends Request {
    /**
     * Null when the latest block is asked for.
     */
    private String hash;

    public BlockRequest() {
    }

    public BlockRequest(String channelName, String hash) {
        super(channelName);
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }
}
