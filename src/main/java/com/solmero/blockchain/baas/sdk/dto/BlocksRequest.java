package com.solmero.blockchain.baas.sdk.dto;

/**
 * Asks for the latest n blocks of a channel.
 */
public class BlocksRequest extends Request {
    /**
     * ChannelTest asks for 1000 and gets only the blocks that exist.
     */
    private long n;

    public BlocksRequest() {
    }

    public BlocksRequest(String channelName, long n) {
        super(channelName);
        this.n = n;
    }

    public long getN() {
        return n;
    }
}
