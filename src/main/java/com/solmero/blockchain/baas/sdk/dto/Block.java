/*
 * Holds a block as the library returns it; fields are set once through the constructor with no
 * setters, and the transactions collection is kept as passed, not copied.
 */
package com.solmero.blockchain.baas.sdk.dto;

import java.util.Collection;

/**
 * A block of a channel: its hash, number, timestamp and transactions.
 */
public class Block {
    private String hash;
    /**
     * Block number; ChannelTest expects consecutive numbers, with the newest block highest.
     */
    private long n;
    private long timestamp;
    private Collection<Transaction> transactions;

    public Block(String hash, long n, long timestamp, Collection<Transaction> transactions) {
        this.hash = hash;
        this.n = n;
        this.timestamp = timestamp;
        this.transactions = transactions;
    }

    public String getHash() {
        return hash;
    }

    public long getN() {
        return n;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Collection<Transaction> getTransactions() {
        return transactions;
    }
}
