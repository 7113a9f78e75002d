package com.solmero.blockchain.baas.sdk.dto;

/**
 * Asks for the latest n transactions of a channel.
 */
public class TransactionsRequest extends Request {
    /**
     * How many latest transactions; they come back newest first.
     */
    private long n;

    public TransactionsRequest() {
    }

    public TransactionsRequest(String channelName, long n) {
        super(channelName);
        this.n = n;
    }

    public long getN() {
        return n;
    }
}
