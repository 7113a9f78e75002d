package com.solmero.blockchain.baas.sdk.dto;

/**
 * A transaction of a channel: its ID and timestamp.
 */
public class Transaction {
    /**
     * The transaction ID, as an invoke returns it.
     */
    private String hash;
    /**
     * Milliseconds since the epoch.
     */
    private long timestamp;

    public Transaction(String hash, long timestamp) {
        this.hash = hash;
        this.timestamp = timestamp;
    }

    public String getHash() {
        return hash;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
