/*
 * Response carrying one transaction in a nested Data holder. The full constructor wraps the
 * transaction. The no-argument constructor leaves data null until setData is called. Data is an
 * inner class, so building one outside needs an enclosing TransactionResponse.
 */
package com.solmero.blockchain.baas.sdk.dto;

public class TransactionResponse extends Response {
    public class Data {
        private Transaction transaction;

        public Data(Transaction transaction) {
            this.transaction = transaction;
        }

        public Transaction getTransaction() {
            return transaction;
        }

        public void setTransaction(Transaction transaction) {
            this.transaction = transaction;
        }
    }
    private Data data;

    public TransactionResponse() {
    }

    public TransactionResponse(String channelName, Transaction transaction, Status status, String message) {
        super(channelName, status, message);
        this.data = new Data(transaction);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
