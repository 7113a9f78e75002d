/*
 * Carries the three strings that identify a chaincode; unlike the block DTOs it is mutable, with a
 * setter for each field, and it checks nothing, so any field may be null or empty.
 */
package com.solmero.blockchain.baas.sdk.dto;

/**
 * A chaincode's name, version and path.
 */
public class Chaincode {
    private String chaincodeName;
    private String chaincodeVersion;
    /**
     * Passed through as given; the example and the tests use kv.
     */
    private String chaincodePath;

    public Chaincode(String chaincodeName, String chaincodeVersion, String chaincodePath) {
        this.chaincodeName = chaincodeName;
        this.chaincodeVersion = chaincodeVersion;
        this.chaincodePath = chaincodePath;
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

    public void setChaincodeName(String chaincodeName) {
        this.chaincodeName = chaincodeName;
    }

    public void setChaincodeVersion(String chaincodeVersion) {
        this.chaincodeVersion = chaincodeVersion;
    }

    public void setChaincodePath(String chaincodePath) {
        this.chaincodePath = chaincodePath;
    }
}
