/*
 * Request to call function fnc on a chaincode with string arguments. Unlike ChaincodeRequest,
 * name, version and path are separate fields, not an inner Chaincode. toString also prints
 * channelName, inherited from Request.
 */
package com.solmero.blockchain.baas.sdk.dto;

import java.util.Arrays;

/**
 * The fields are held directly; the no-argument constructor leaves them null.
 */
public class ChaincodeTransactionRequest extends Request {

    private String chaincodeName;
    private String chaincodeVersion;
    private String chaincodePath;
    private String fnc;
    /**
     * Kept by reference, so later changes the caller makes to the array show in getArgs and
     * toString.
     */
    private String[] args;

    public ChaincodeTransactionRequest() {
    }

    public ChaincodeTransactionRequest(String channelName, String chaincodeName, String chaincodeVersion, String chaincodePath, String fnc, String[] args) {
        super(channelName);
        this.chaincodeName = chaincodeName;
        this.chaincodeVersion = chaincodeVersion;
        this.chaincodePath = chaincodePath;
        this.fnc = fnc;
        this.args = args;
    }

    public String getChaincodeName() {
        return chaincodeName;
    }

    public String getChaincodeVersion() {
        return chaincodeVersion;
    }

    public String getChaincodePath() {
        return chaincodePath;
    }

    public String getFnc() {
        return fnc;
    }

    public String[] getArgs() {
        return args;
    }

    public void setChaincodeName(String chaincodeName) {
        this.chaincodeName = chaincodeName;
    }

    public void setChaincodeVersion(String chaincodeVersion) {
        this.chaincodeVersion = chaincodeVersion;
    }

    public void setChaincodePath(String chaincodePath) {
        this.chaincodePath = chaincodePath;
    }

    public void setFnc(String fnc) {
        this.fnc = fnc;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    @Override
    public String toString() {
        // Output begins with the label TransactionRequest, for example
        // TransactionRequest{channelName='ch1', chaincodeName='cc', chaincodeVersion='1.0',
        // chaincodePath='p', fnc='move', args=[a, 10]}. Arrays.toString prints null when args is
        // null.
        return "TransactionRequest{" +
                "channelName='" + channelName + '\'' +
                ", chaincodeName='" + chaincodeName + '\'' +
                ", chaincodeVersion='" + chaincodeVersion + '\'' +
                ", chaincodePath='" + chaincodePath + '\'' +
                ", fnc='" + fnc + '\'' +
                ", args=" + Arrays.toString(args) +
                '}';
    }
}
