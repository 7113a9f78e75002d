/*
 * Runs the chaincode, block and transaction calls of Chain and Channel against a local network on
 * the same four ports as ChainTest, after setup creates mychannel, installs mycc and instantiates
 * it with a = 1. The helpers fix the channel, version 1.0 and path kv, and invoke and query assert
 * success, so tests can work with plain values. Every test shares one ledger, so each test uses
 * its own keys (b, c, d, e) and chaincode names, and block numbers are read relative to the newest
 * block rather than fixed.
 */
package com.solmero.blockchain.baas.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmero.blockchain.baas.sdk.AppClient;
import com.solmero.blockchain.baas.sdk.dto.Block;
import com.solmero.blockchain.baas.sdk.dto.BlockRequest;
import com.solmero.blockchain.baas.sdk.dto.BlockResponse;
import com.solmero.blockchain.baas.sdk.dto.BlocksRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeResponse.ChaincodeStatus;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransactionRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransactionResponse;
import com.solmero.blockchain.baas.sdk.dto.Response.Status;
import com.solmero.blockchain.baas.sdk.dto.Transaction;
import com.solmero.blockchain.baas.sdk.dto.TransactionRequest;
import com.solmero.blockchain.baas.sdk.dto.TransactionsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fabricstub.FabricNetwork;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chaincode, block and transaction jobs on mychannel, against the in-process network stand-in of
 * example/network.yaml, with chaincode mycc instantiated holding a = 1.
 */
public class ChannelTest {
    private static FabricNetwork network;
    private static Chain chain;

    @BeforeClass
    public static void instantiateMycc() throws Exception {
        // Same ports as ChainTest, so the two classes cannot run at the same time: each binds
        // these ports and frees them only in @AfterClass.
        network = FabricNetwork.start(7050, 7053, 7051, 7056);
        chain = new AppClient("example/network.yaml").getChain("chain1");
        chain.createChannel("mychannel");
        // Setup asserts success, so a broken network fails here once rather than in each test.
        assertEquals(Status.SUCCESS, chain.installChaincode(request("mycc", "", "")).getStatus());
        // init a 1 gives the a = 1 that queryReturnsWhatInvokeWrote expects to be unchanged.
        assertEquals(Status.SUCCESS, chain.instantiateChaincode(request("mycc", "init", "a", "1")).getStatus());
    }

    @AfterClass
    public static void stop() {
        network.stop();
    }

    private static ChaincodeTransactionRequest request(String chaincode, String fnc, String... args) {
        return new ChaincodeTransactionRequest("mychannel", chaincode, "1.0", "kv", fnc, args);
    }

    private static ChaincodeStatus status(String chaincode) throws Exception {
        // Status is looked up by name and version without running anything, so a name that was
        // never installed reads UNINSTALLED.
        return chain.getChaincodeStatus(new ChaincodeRequest("mychannel", chaincode, "1.0", "kv")).getData().getChaincodeStatus();
    }

    private static String invoke(String key, String value) throws Exception {
        ChaincodeTransactionResponse response = chain.invokeChaincode(request("mycc", "put", key, value));
        // The response message is the assertion text, so a failed invoke shows its reason.
        assertEquals(response.getMessage(), Status.SUCCESS, response.getStatus());
        // The ID lets tests find the transaction and its block later.
        return response.getData().getChaincodeTransaction().getTransactionID();
    }

    private static String query(String key) throws Exception {
        ChaincodeTransactionResponse response = chain.queryChaincode(request("mycc", "get", key));
        assertEquals(response.getMessage(), Status.SUCCESS, response.getStatus());
        return response.getData().getChaincodeTransaction().getChaincodeData();
    }

    @Test
    public void chaincodeStatusWalksFromUninstalledToInstantiated() throws Exception {
        // statuscc is used only here, so it starts uninstalled.
        assertEquals(ChaincodeStatus.UNINSTALLED, status("statuscc"));

        ChaincodeTransactionResponse install = chain.installChaincode(request("statuscc", "", ""));
        assertEquals(Status.SUCCESS, install.getStatus());
        // Install must also yield a non-empty transaction ID.
        assertFalse(install.getData().getChaincodeTransaction().getTransactionID().isEmpty());
        assertEquals(ChaincodeStatus.INSTALLED, status("statuscc"));

        // With no arguments after init, the varargs array is empty.
        assertEquals(Status.SUCCESS, chain.instantiateChaincode(request("statuscc", "init")).getStatus());
        assertEquals(ChaincodeStatus.INSTANTIATED, status("statuscc"));
    }

    @Test
    public void instantiateAsyncCompletesWhenCommittedWithTheInitialState() throws Exception {
        chain.installChaincode(request("asynccc", "", ""));

        // Waiting up to 30 seconds for a valid result on the future means the instantiate was
        // committed, so k can be queried straight away.
        assertTrue(chain.instantiateChaincodeAsync(request("asynccc", "init", "k", "v")).get(30, TimeUnit.SECONDS).isValid());
        ChaincodeTransactionResponse response = chain.queryChaincode(request("asynccc", "get", "k"));
        assertEquals("v", response.getData().getChaincodeTransaction().getChaincodeData());
    }

    @Test
    public void instantiateOfChaincodeNeverInstalledFailsWithThePeersMessage() throws Exception {
        // nevercc is never installed; the peer's refusal must come back as a FAILURE response with
        // the peer's text, not as an exception.
        ChaincodeTransactionResponse response = chain.instantiateChaincode(request("nevercc", "init"));

        assertEquals(Status.FAILURE, response.getStatus());
        assertTrue(response.getMessage(), response.getMessage().contains("chaincode nevercc:1.0 is not installed"));
        // A failed instantiate leaves the status at UNINSTALLED.
        assertEquals(ChaincodeStatus.UNINSTALLED, status("nevercc"));
    }

    @Test
    public void queryReturnsWhatInvokeWrote() throws Exception {
        invoke("b", "2");
        assertEquals("2", query("b"));

        // The future of the async invoke yields the transaction, after which c = 3 must be
        // readable.
        String txID = chain.invokeChaincodeAsync(request("mycc", "put", "c", "3")).get(30, TimeUnit.SECONDS).getTransactionID();
        assertFalse(txID.isEmpty());
        assertEquals("3", query("c"));
        // a keeps the 1 from setup, because no test here writes a, whatever order the tests run
        // in.
        assertEquals("1", query("a"));
    }

    @Test
    public void queryOfMissingKeyFailsWithTheChaincodesMessage() throws Exception {
        ChaincodeTransactionResponse response = chain.queryChaincode(request("mycc", "get", "nokey"));

        assertEquals(Status.FAILURE, response.getStatus());
        // Only the ending is checked, so any prefix added before the chaincode's text is accepted.
        assertTrue(response.getMessage(), response.getMessage().endsWith("key nokey not found"));
    }

    @Test
    public void latestBlocksAndBlockByHash() throws Exception {
        // Two invokes in a row; the second must be in the newest block.
        invoke("d", "4");
        String txID = invoke("d", "5");

        Block latest = chain.getLatestBlock(new BlockRequest("mychannel", null)).getData().getBlock();
        // Each block here holds exactly one transaction, whose timestamp equals the block's.
        assertEquals(1, latest.getTransactions().size());
        Transaction transaction = latest.getTransactions().iterator().next();
        assertEquals(txID, transaction.getHash());
        assertEquals(transaction.getTimestamp(), latest.getTimestamp());
        // Accepts any block time within a minute of the test's clock, in either direction.
        assertTrue(Math.abs(System.currentTimeMillis() - latest.getTimestamp()) < 60000);

        // Newest first: if the newest block is N, asking for 2 gives N, then N - 1.
        List<Block> two = new ArrayList<>(chain.getLatestBlocks(new BlocksRequest("mychannel", 2)).getData().getBlocks());
        assertEquals(2, two.size());
        assertEquals(latest.getN(), two.get(0).getN());
        assertEquals(latest.getN() - 1, two.get(1).getN());
        // Asking for more than exist caps the list: with newest block 9 the list has nine entries,
        // blocks 9 down to 1, so block 0 is never included.
        List<Block> all = new ArrayList<>(chain.getLatestBlocks(new BlocksRequest("mychannel", 1000)).getData().getBlocks());
        assertEquals(latest.getN(), all.size());
        assertEquals(1, all.get(all.size() - 1).getN());

        BlockResponse byHash = chain.getBlock(new BlockRequest("mychannel", latest.getHash()));
        assertEquals(Status.SUCCESS, byHash.getStatus());
        assertEquals(latest.getN(), byHash.getData().getBlock().getN());
        // Lookup by hash must work for an older block too, not only the newest.
        assertEquals(two.get(1).getN(), chain.getBlock(new BlockRequest("mychannel", two.get(1).getHash())).getData().getBlock().getN());
        // A hash that is not hex must give a FAILURE response rather than an exception.
        assertEquals(Status.FAILURE, chain.getBlock(new BlockRequest("mychannel", "not hex")).getStatus());
    }

    @Test
    public void requestAndResponseMadeEmptyAsADeserializerMakesThem() {
        // Built with the no-argument constructor and filled through a setter; toString must still
        // name the class when no fields are set.
        ChaincodeRequest request = new ChaincodeRequest();
        request.setChaincodeName("mycc");
        assertEquals("mycc", request.getChaincodeName());
        assertTrue(new ChaincodeTransactionResponse().toString().startsWith("ChaincodeTransactionResponse{"));
    }

    @Test
    public void transactionsByIdAndLatestTransactions() throws Exception {
        String first = invoke("e", "6");
        String second = invoke("e", "7");

        Transaction transaction = chain.getTransaction(new TransactionRequest("mychannel", second)).getData().getTransaction();
        assertEquals(second, transaction.getHash());
        assertTrue(Math.abs(System.currentTimeMillis() - transaction.getTimestamp()) < 60000);
        // Each invoke gets its own block, so two invokes in a row land in adjacent blocks: if
        // second is in block 12, first is in 11.
        long block = chain.getChannel("mychannel").getTransactionBlockNumber(second);
        assertEquals(chain.getLatestBlock(new BlockRequest("mychannel", null)).getData().getBlock().getN(), block);
        assertEquals(block - 1, chain.getChannel("mychannel").getTransactionBlockNumber(first));

        // The latest transactions come newest first, in block order.
        List<Transaction> latest = new ArrayList<>(chain.getLatestTransactions(new TransactionsRequest("mychannel", 2)).getData().getTransactions());
        assertEquals(2, latest.size());
        assertEquals(second, latest.get(0).getHash());
        assertEquals(first, latest.get(1).getHash());
    }
}
