/*
 * Pairs a chaincode's name, version and path with a transaction ID and a data string. The
 * chaincode accessors delegate to an internal Chaincode that the only constructor creates, so it
 * is never null after construction. All five values may be passed as null.
 */
package com.solmero.blockchain.baas.sdk.dto;

public class ChaincodeTransaction {
    /**
     * The null initializer is replaced in the single constructor, so the delegating getters and
     * setters always have an object to call.
     */
    private Chaincode chaincode = null;
    private String transactionID = null;
    private String chaincodeData = null;

    public ChaincodeTransaction(String chaincodeName, String chaincodeVersion, String chaincodePath, String transactionID, String chaincodeData) {
        chaincode = new Chaincode(chaincodeName, chaincodeVersion, chaincodePath);
        this.transactionID = transactionID;
        this.chaincodeData = chaincodeData;
    }

    public String getChaincodeName() {
        return chaincode.getChaincodeName();
    }

    public String getChaincodeVersion() {
        return chaincode.getChaincodeVersion();
    }

    public String getChaincodePath() {
        return chaincode.getChaincodePath();
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public String getChaincodeData() {
        return chaincodeData;
    }

    public void setChaincodeName(String chaincodeName) {
        chaincode.setChaincodeName(chaincodeName);
    }

    public void setChaincodeVersion(String chaincodeVersion) {
        chaincode.setChaincodeVersion(chaincodeVersion);
    }

    public void setChaincodePath(String chaincodePath) {
        chaincode.setChaincodePath(chaincodePath);
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setChaincodeData(String chaincodeData) {
        this.chaincodeData = chaincodeData;
    }
}
