/*
 * Request carrying only the channel name inherited from Request.
 */
package com.solmero.blockchain.baas.sdk.dto;

public class ChannelRequest extends Request {

    public ChannelRequest() {
    }

    public ChannelRequest(String channelName) {
        super(channelName);
    }
}
