/*
 * Response with only the channel name, status and message from Response, and no data payload.
 */
package com.solmero.blockchain.baas.sdk.dto;

public class ChannelResponse extends Response {
    public ChannelResponse() {
    }

    public ChannelResponse(String channelName, Status status, String message) {
        super(channelName, status, message);
    }

}
