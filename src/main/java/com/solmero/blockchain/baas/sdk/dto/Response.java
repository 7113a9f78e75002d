/*
 * The no-argument constructor leaves all three fields null, so status stays null, not UNDEFINED,
 * until a subclass or caller sets it; the example prints status and message of every response
 * through this type.
 */
package com.solmero.blockchain.baas.sdk.dto;

/**
 * Base of the response DTOs: the channel, the outcome and a message.
 */
public class Response {
    public enum Status {
        UNDEFINED, SUCCESS, FAILURE
    }

    protected String channelName;
    protected Status status;
    protected String message;

    public Response() {
    }

    public Response(String channelName, Status status, String message) {
        this.channelName = channelName;
        this.status = status;
        this.message = message;
    }

    public String getChannelName() {
        return channelName;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
