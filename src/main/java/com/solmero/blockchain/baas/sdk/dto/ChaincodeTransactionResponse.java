/*
 * Response for a chaincode transaction, wrapping a ChaincodeTransaction in a nested Data object.
 * The full constructor builds that transaction from its name, version, path, transaction ID and
 * data strings. The no-argument constructor leaves data null. toString guards against a missing
 * payload.
 */
package com.solmero.blockchain.baas.sdk.dto;

public class ChaincodeTransactionResponse extends Response {
    public class Data {
        private ChaincodeTransaction chaincodeTransaction;

        public Data(ChaincodeTransaction chaincodeTransaction) {
            this.chaincodeTransaction = chaincodeTransaction;
        }

        public ChaincodeTransaction getChaincodeTransaction() {
            return chaincodeTransaction;
        }

        public void setChaincodeTransaction(ChaincodeTransaction chaincodeTransaction) {
            this.chaincodeTransaction = chaincodeTransaction;
        }
    }
    private Data data;

    public ChaincodeTransactionResponse() {
    }

    public ChaincodeTransactionResponse(String channelName, String chaincodeName, String chaincodeVersion, String chaincodePath, String transactionID, String chaincodeData, Status status, String message) {
        super(channelName, status, message);
        this.data = new Data(new ChaincodeTransaction(chaincodeName, chaincodeVersion, chaincodePath, transactionID, chaincodeData));
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Prints null fields while data or its transaction is not set, for example after the
     * no-argument constructor.
     */
    @Override
    public String toString() {
        // An all-null fallback transaction lets the getters below run without separate null
        // checks. It is built only for printing and is never stored in data.
        ChaincodeTransaction transaction = data != null && data.getChaincodeTransaction() != null
                ? data.getChaincodeTransaction() : new ChaincodeTransaction(null, null, null, null, null);
        // Prints status and message from Response plus the transaction fields, but not
        // chaincodeData.
        return "ChaincodeTransactionResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", transactionID='" + transaction.getTransactionID() + '\'' +
                ", channelName='" + channelName + '\'' +
                ", chaincodeName='" + transaction.getChaincodeName() + '\'' +
                ", chaincodeVersion='" + transaction.getChaincodeVersion() + '\'' +
                ", chaincodePath='" + transaction.getChaincodePath() + '\'' +
                '}';
    }
}
