/*
 * Request naming a chaincode by name, version and path, with every getter and setter delegating to
 * one internal Chaincode object. The no-argument constructor still builds that object with null
 * fields, so its setters never reach a null chaincode. The channel name is handled by Request.
 */
package com.solmero.blockchain.baas.sdk.dto;

public class ChaincodeRequest extends Request {
    private Chaincode chaincode = null;
    public ChaincodeRequest() {
        chaincode = new Chaincode(null, null, null);
    }

    public ChaincodeRequest(String channelName, String chaincodeName, String chaincodeVersion, String chaincodePath) {
        super(channelName);
        chaincode = new Chaincode(chaincodeName, chaincodeVersion, chaincodePath);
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

    public void setChaincodeName(String chaincodeName) {
        chaincode.setChaincodeName(chaincodeName);
    }

    public void setChaincodeVersion(String chaincodeVersion) {
        chaincode.setChaincodeVersion(chaincodeVersion);
    }

    public void setChaincodePath(String chaincodePath) {
        chaincode.setChaincodePath(chaincodePath);
    }
}
