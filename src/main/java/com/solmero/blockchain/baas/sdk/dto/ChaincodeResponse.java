/*
 * Response reporting one chaincode's name, version and path together with a lifecycle status, held
 * in a nested Data object. The no-argument constructor leaves data null. The full constructor
 * builds a fresh Chaincode from its three strings.
 */
package com.solmero.blockchain.baas.sdk.dto;

public class ChaincodeResponse extends Response {
    public enum ChaincodeStatus{
        /**
         * The numeric codes are 0 to 3 in declaration order, and UNDEFINED is 0.
         */
        UNDEFINED(0), UNINSTALLED(1), INSTALLED(2), INSTANTIATED(3);
        /**
         * The initializer value 0 is always overwritten by the constructor.
         */
        private int status = 0;
        ChaincodeStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
    /**
     * Inner class pairing the chaincode with its status, so creating one outside needs an
     * enclosing ChaincodeResponse.
     */
    public class Data {
        private Chaincode chaincode;
        private ChaincodeStatus chaincodeStatus;

        public Data(Chaincode chaincode, ChaincodeStatus chaincodeStatus) {
            this.chaincode = chaincode;
            this.chaincodeStatus = chaincodeStatus;
        }

        public Chaincode getChaincode() {
            return chaincode;
        }

        public void setChaincode(Chaincode chaincode) {
            this.chaincode = chaincode;
        }

        public ChaincodeStatus getChaincodeStatus() {
            return chaincodeStatus;
        }

        public void setChaincodeStatus(ChaincodeStatus chaincodeStatus) {
            this.chaincodeStatus = chaincodeStatus;
        }
    }
    private Data data;

    public ChaincodeResponse() {
    }

    public ChaincodeResponse(String channelName, String chaincodeName, String chaincodeVersion, String chaincodePath, ChaincodeStatus chaincodeStatus, Status status, String message) {
        super(channelName, status, message);
        this.data = new ChaincodeResponse.Data(new Chaincode(chaincodeName, chaincodeVersion, chaincodePath), chaincodeStatus);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
