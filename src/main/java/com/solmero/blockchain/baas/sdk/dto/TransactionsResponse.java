/*
 * Response carrying a collection of transactions in a nested Data holder, storing the given
 * collection itself rather than a copy. The no-argument constructor leaves data null. Data is an
 * inner class, so creating it from outside needs an enclosing TransactionsResponse.
 */
package com.solmero.blockchain.baas.sdk.dto;

import java.util.Collection;

public class TransactionsResponse extends Response {
    public class Data {
        private Collection<Transaction> transactions;

        public Data(Collection<Transaction> transactions) {
            this.transactions = transactions;
        }

        public Collection<Transaction> getTransactions() {
            return transactions;
        }

        public void setTransactions(Collection<Transaction> transactions) {
            this.transactions = transactions;
        }
    }
    private Data data;

    public TransactionsResponse() {
    }

    public TransactionsResponse(String channelName, Collection<Transaction> transactions, Status status, String message) {
        super(channelName, status, message);
        // A null collection is stored as it is inside a non-null Data.
        this.data = new Data(transactions);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
