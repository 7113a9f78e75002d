package com.solmero.blockchain.baas.sdk.dto;

/**
 * Base of the request DTOs: every request names the channel it is for.
 */
public class Request {
    /**
     * Null when the no-argument constructor is used.
     */
    protected String channelName;

    public Request() {
    }

    public Request(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }
}
