package com.solmero.blockchain.baas.sdk.dto;

/**
 * Names one transaction of a channel by its hash.
 */
public class TransactionRequest extends Request {
    /**
     * The transaction ID returned by an invoke, not a block hash.
     */
    private String hash;

    public TransactionRequest() {
    }

    public TransactionRequest(String channelName, String hash) {
        super(channelName);
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }
}
