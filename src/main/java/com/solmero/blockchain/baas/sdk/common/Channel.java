/*
 * Wraps one Hyperledger Fabric SDK channel so callers can manage chaincode and read ledger data
 * through this SDK's own request and response objects. The constructor attaches orderers, peers
 * and event hubs to the chain and initializes it; every later call goes through that chain and the
 * client. Install, instantiate, invoke and query build proposals from a
 * ChaincodeTransactionRequest and sort peer responses into successes and failures. The synchronous
 * methods report the outcome in a ChaincodeTransactionResponse instead of throwing; instantiate
 * and invoke first hand their endorsements to the orderers and then wait on the resulting future
 * in chainCodeTxSync. Several ledger reads target the first peer given to the constructor and
 * convert SDK blocks and envelopes into Block and Transaction objects. Chaincode IDs are cached
 * per name, path and version, and wait times and file paths come from the shared Config, looked up
 * by this chain's name.
 */
package com.solmero.blockchain.baas.sdk.common;

import com.solmero.blockchain.baas.sdk.dto.Block;
import com.solmero.blockchain.baas.sdk.dto.BlockRequest;
import com.solmero.blockchain.baas.sdk.dto.BlockResponse;
import com.solmero.blockchain.baas.sdk.dto.BlocksRequest;
import com.solmero.blockchain.baas.sdk.dto.BlocksResponse;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeResponse;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransactionRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransactionResponse;
import com.solmero.blockchain.baas.sdk.dto.Response;
import com.solmero.blockchain.baas.sdk.dto.Transaction;
import com.solmero.blockchain.baas.sdk.dto.TransactionRequest;
import com.solmero.blockchain.baas.sdk.dto.TransactionResponse;
import com.solmero.blockchain.baas.sdk.dto.TransactionsRequest;
import com.solmero.blockchain.baas.sdk.dto.TransactionsResponse;
import com.solmero.blockchain.baas.sdk.exception.ConfigurationException;
import com.solmero.blockchain.baas.sdk.exception.fabric.FabricException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.protobuf.InvalidProtocolBufferException;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.peer.Query;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.BlockchainInfo;
import org.hyperledger.fabric.sdk.ChainCodeID;
import org.hyperledger.fabric.sdk.ChainCodeResponse;
import org.hyperledger.fabric.sdk.ChaincodeEndorsementPolicy;
import org.hyperledger.fabric.sdk.EventHub;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstallProposalRequest;
import org.hyperledger.fabric.sdk.InstantiateProposalRequest;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.QueryByChaincodeRequest;
import org.hyperledger.fabric.sdk.TransactionInfo;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;
import org.hyperledger.fabric.sdk.transaction.ProtoUtils;

public class Channel {

    /**
     * Peers passed to the constructor. Block, transaction and chaincode-status reads send their
     * query to the first one, so those calls need the collection to hold at least one peer.
     */
    private Collection<Peer> peers;
    /**
     * Static, so every Channel shares it, and each constructor call replaces it with
     * Config.getConfig(). Every lookup on it is keyed by chainName.
     */
    private static Config config;
    /**
     * Cache filled by getChaincodeID, keyed by name:path:version, so repeated requests for the
     * same chaincode reuse one ChainCodeID.
     */
    private ConcurrentHashMap<String, ChainCodeID> chaincodeIDs;
    private String chainName;
    private String channelName;
    /**
     * The SDK channel that every proposal, transaction and ledger query goes through. The
     * constructor has already called initialize on it before any other method runs.
     */
    private org.hyperledger.fabric.sdk.Chain chain;
    private HFClient client;

    /**
     * byService chooses addPeer, which only registers each peer on the chain, over joinPeer, which
     * has the peer join the channel. Any exception from attaching or initializing is rethrown as
     * FabricException.
     */
    public Channel(String chainName, String chainChannelName, org.hyperledger.fabric.sdk.Chain chain, final HFClient client, Collection<Peer> peers,Collection<Orderer> orderers,Collection<EventHub> eventHubs, boolean byService) throws ConfigurationException, FabricException {
        this.config = Config.getConfig();
        this.chainName = chainName;
        this.channelName = chainChannelName;
        this.chain = chain;
        this.client = client;
        this.peers = peers;
        this.chaincodeIDs = new ConcurrentHashMap<>();

        // Orderers the chain already holds are removed from the caller's collection, which is
        // changed in place, so the loop below adds only new ones.
        for (Orderer orderer: chain.getOrderers()) {
            orderers.remove(orderer);
        }

        try {

        for (Orderer orderer: orderers) {
            chain.addOrderer(orderer);
        }

        for (Peer peer: peers) {
            if (byService) {
                chain.addPeer(peer);
            }else {
                chain.joinPeer(peer);
            }

        }

        for (EventHub eventHub: eventHubs) {
            chain.addEventHub(eventHub);
        }

        // initialize runs only after all orderers, peers and event hubs are attached. Any
        // exception from these steps, checked or not, ends in the FabricException below.
        chain.initialize();
        }catch (final Exception e) {
            throw new FabricException(e);
        }

    }

    public String getChainName() {
        return chainName;
    }

    public String getName() {
        return channelName;
    }

    /**
     * Reports only whether the chain finished initialization. No peer is contacted, and there are
     * only these two possible values.
     */
    public String getStatus() {
        return chain.isInitialized() ? "Active" : "Error";
    }

    public ChaincodeTransactionResponse installChaincode(final ChaincodeTransactionRequest chaincodeTransactionRequest) {

        // The request's chaincode path goes into the ID, but the source files are read from the
        // path configured for this chain a few lines below.
        ChainCodeID chainCodeID = getChaincodeID(chaincodeTransactionRequest.getChaincodeName(), chaincodeTransactionRequest.getChaincodePath(), chaincodeTransactionRequest.getChaincodeVersion());
        InstallProposalRequest installProposalRequest = client.newInstallProposalRequest();
        installProposalRequest.setChaincodeID(chainCodeID);
        installProposalRequest.setChaincodeVersion(chaincodeTransactionRequest.getChaincodeVersion());
        installProposalRequest.setProposalWaitTime(config.getProposalWaitTime(chainName));

        String txID = "";
        String message;
        Response.Status status;

        try {
            installProposalRequest.setChaincodeSourceLocation(new File(config.getChaincodePath(chainName)));

            // The install proposal goes to every peer on the chain, and each response is judged by
            // its status alone.
            Collection<ProposalResponse> responses = client.sendInstallProposal(installProposalRequest, chain.getPeers());
            Collection<ProposalResponse> successful = new LinkedList<>();
            Collection<ProposalResponse> failed = new LinkedList<>();
            for (ProposalResponse response : responses) {
                if (response.getStatus() == ChainCodeResponse.Status.SUCCESS) {
                    successful.add(response);
                } else {
                    failed.add(response);
                }
            }
            // One failing peer makes the whole install a FAILURE. Example: with three peers and
            // one failure, the message reports 2 successes and then the failing peer's message.
            if (failed.size() > 0) {
                ProposalResponse firstError = failed.iterator().next();
                message = "Installing chaincode failed with error : " +
                        "Not enough endorsers for install" + ": " +
                        successful.size() + ". " +
                        firstError.getMessage();
                status = Response.Status.FAILURE;
            } else {
                message = "Successful install proposal response ";
                for (ProposalResponse r : successful) {
                    message += " Txid: " + r.getTransactionID() + " from peer " + r.getPeer().getName();
                }
                message += ".";
                // The returned txID is taken from the first successful response. The message above
                // still names each peer's ID.
                txID = successful.iterator().next().getTransactionID();

                status = Response.Status.SUCCESS;
            }
        } catch (InvalidArgumentException | ProposalException e) {
            // Exceptions from setting the source location or from sending the proposal end here.
            // On every failure path the txID stays empty.
            message = "Installing chaincode failed with error : " + e.getMessage();
            status = Response.Status.FAILURE;
        }
        return new ChaincodeTransactionResponse(
                chaincodeTransactionRequest.getChannelName(),
                chaincodeTransactionRequest.getChaincodeName(),
                chaincodeTransactionRequest.getChaincodeVersion(),
                chaincodeTransactionRequest.getChaincodePath(),
                txID,
                "",
                status,
                message);
    }

    /**
     * Returns a future that completes when the transaction event for the ordered transaction
     * arrives. It throws FabricException instead if the policy file can't be read, if sending
     * fails or if any peer's response is not accepted.
     */
    public CompletableFuture<BlockEvent.TransactionEvent> instantiateChaincodeAsync(final ChaincodeTransactionRequest chaincodeTransactionRequest) throws FabricException {

        ChainCodeID chainCodeID = getChaincodeID(chaincodeTransactionRequest.getChaincodeName(), chaincodeTransactionRequest.getChaincodePath(), chaincodeTransactionRequest.getChaincodeVersion());
        InstantiateProposalRequest instantiateProposalRequest = client.newInstantiationProposalRequest();
        instantiateProposalRequest.setChaincodeID(chainCodeID);
        instantiateProposalRequest.setFcn(chaincodeTransactionRequest.getFnc());
        instantiateProposalRequest.setArgs(chaincodeTransactionRequest.getArgs());
        instantiateProposalRequest.setProposalWaitTime(config.getProposalWaitTime(chainName));

        ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
        try {
            // alpha2 refuses to build an instantiate proposal without a transient map.
            instantiateProposalRequest.setTransientMap(Collections.emptyMap());
            // The endorsement policy is read from the YAML file configured for this chain, not
            // taken from the request.
            chaincodeEndorsementPolicy.fromYamlFile(new File(config.getChaincodeEndorsementPolicy(chainName)));
        } catch (final Exception e) {
            throw new FabricException(e);
        }
        instantiateProposalRequest.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);

        Collection<ProposalResponse> responses;
        try {
            responses = chain.sendInstantiationProposal(instantiateProposalRequest, chain.getPeers());
        } catch (final Exception e) {
            throw new FabricException(e);
        }

        Collection<ProposalResponse> successful = new LinkedList();
        Collection<ProposalResponse> failed = new LinkedList();
        for (ProposalResponse response : responses) {
            // Unlike install, a response counts as a success only if it is verified as well as
            // having SUCCESS status.
            if (response.isVerified() && response.getStatus() == ChainCodeResponse.Status.SUCCESS) {
                successful.add(response);
            } else {
                failed.add(response);
            }
        }

        // One failed or unverified response aborts the call before anything is sent to the
        // orderers.
        if (failed.size() > 0) {
            ProposalResponse firstError = failed.iterator().next();
            throw new FabricException("Instantiating chaincode failed with error : " + firstError.getMessage());
        }

        // Every successful endorsement goes to all orderers the chain holds. The returned future
        // is not awaited here.
        return chain.sendTransaction(
                successful,
                chain.getOrderers());
    }

    /**
     * Blocks until the transaction event arrives or the configured wait time passes. A
     * FabricException from the proposal stage becomes a FAILURE response with an empty txID
     * instead of propagating.
     */
    public ChaincodeTransactionResponse instantiateChaincode(final ChaincodeTransactionRequest chaincodeTransactionRequest) {
        try {
            return chainCodeTxSync(chaincodeTransactionRequest, instantiateChaincodeAsync(chaincodeTransactionRequest));

        } catch (final FabricException e) {
            return new ChaincodeTransactionResponse(
                    chaincodeTransactionRequest.getChannelName(),
                    chaincodeTransactionRequest.getChaincodeName(),
                    chaincodeTransactionRequest.getChaincodeVersion(),
                    chaincodeTransactionRequest.getChaincodePath(),
                    "",
                    "",
                    Response.Status.FAILURE,
                    e.getMessage());
        }

    }

    /**
     * Unlike instantiate, peers are asked one at a time, and the first success ends the loop, so
     * only that one endorsement is handed to the orderers.
     */
    public CompletableFuture<BlockEvent.TransactionEvent> invokeChaincodeAsync(final ChaincodeTransactionRequest chaincodeTransactionRequest) throws FabricException {

        ChainCodeID chainCodeID = getChaincodeID(chaincodeTransactionRequest.getChaincodeName(), chaincodeTransactionRequest.getChaincodePath(), chaincodeTransactionRequest.getChaincodeVersion());
        TransactionProposalRequest transactionProposalRequest = client.newTransactionProposalRequest();
        transactionProposalRequest.setChaincodeID(chainCodeID);
        transactionProposalRequest.setFcn(chaincodeTransactionRequest.getFnc());
        transactionProposalRequest.setArgs(chaincodeTransactionRequest.getArgs());
        transactionProposalRequest.setProposalWaitTime(config.getProposalWaitTime(chainName));

        Collection<ProposalResponse> responses;
        Collection<ProposalResponse> successful = new LinkedList();
        Collection<ProposalResponse> failed = new LinkedList();
        String errorMessage = null;
        for (Peer peer: chain.getPeers()) {
            try {
                // An exception from one peer only records its message, then the loop moves on to
                // the next peer. A later exception overwrites an earlier one's message.
                responses = chain.sendTransactionProposal(transactionProposalRequest, Arrays.asList(peer));
            } catch (final Exception e) {
                errorMessage = e.getMessage();
                continue;
            }
            // Anything other than exactly one response counts as no answer from that peer.
            ProposalResponse response = responses.size() == 1 ? responses.iterator().next() : null;
            if (response == null) {
                continue;
            }

            // Only the status decides success here. The first SUCCESS stops the loop, so later
            // peers are never asked.
            if (response.getStatus() == ChainCodeResponse.Status.SUCCESS) {
                successful.add(response);
                break;
            } else {
                failed.add(response);
            }
        }

        // Error message precedence: the first rejected response beats the last exception message,
        // and both beat the fixed text. Example: if peer A throws and peer B rejects with X, the
        // error reports X.
        if (successful.size() == 0) {
            if (failed.size() > 0) {
                ProposalResponse firstError = failed.iterator().next();
                errorMessage = firstError.getMessage();
            } else if (errorMessage == null) {
                errorMessage = "No response was received from peers.";
            }
            throw new FabricException("Invoking chaincode failed with error : " + errorMessage);
        }

        // The single endorsement from the loop is submitted to all of the chain's orderers.
        return chain.sendTransaction(
                successful,
                chain.getOrderers());
    }

    /**
     * Same wrapping as instantiateChaincode, around invokeChaincodeAsync: proposal failures become
     * a FAILURE response, and commit waiting happens in chainCodeTxSync.
     */
    public ChaincodeTransactionResponse invokeChaincode(final ChaincodeTransactionRequest chaincodeTransactionRequest) {
        try {
            return chainCodeTxSync(chaincodeTransactionRequest, invokeChaincodeAsync(chaincodeTransactionRequest));
        } catch (final FabricException e) {
            return new ChaincodeTransactionResponse(
                    chaincodeTransactionRequest.getChannelName(),
                    chaincodeTransactionRequest.getChaincodeName(),
                    chaincodeTransactionRequest.getChaincodeVersion(),
                    chaincodeTransactionRequest.getChaincodePath(),
                    "",
                    "",
                    Response.Status.FAILURE,
                    e.getMessage());
        }
    }

    /**
     * Read-only: peers are asked one at a time as in invokeChaincodeAsync, but nothing goes to the
     * orderers. The result comes from the first verified SUCCESS response, and no proposal wait
     * time is set on this request.
     */
    public ChaincodeTransactionResponse queryChaincode(final ChaincodeTransactionRequest chaincodeTransactionRequest) {
        ChainCodeID chainCodeID = getChaincodeID(chaincodeTransactionRequest.getChaincodeName(), chaincodeTransactionRequest.getChaincodePath(), chaincodeTransactionRequest.getChaincodeVersion());
        QueryByChaincodeRequest queryByChaincodeRequest = client.newQueryProposalRequest();
        queryByChaincodeRequest.setArgs(chaincodeTransactionRequest.getArgs());
        queryByChaincodeRequest.setFcn(chaincodeTransactionRequest.getFnc());
        queryByChaincodeRequest.setChaincodeID(chainCodeID);

        Collection<ProposalResponse> successful = new LinkedList<>();
        Collection<ProposalResponse> failed = new LinkedList<>();

        String txId = "";
        String message = null;
        String value = "";
        Collection<ProposalResponse> responses;
        for (Peer peer: chain.getPeers()) {
            try {
                responses = chain.queryByChaincode(queryByChaincodeRequest, Arrays.asList(peer));
            } catch (final Exception e) {
                message = e.getMessage();
                continue;
            }

            ProposalResponse response = responses.size() == 1 ? responses.iterator().next() : null;
            if (response == null) {
                continue;
            }

            // A response must be verified and have SUCCESS status. The first such response ends
            // the loop, and every other response is kept as a failure.
            if (response.isVerified() && response.getStatus() == ChainCodeResponse.Status.SUCCESS) {
                successful.add(response);
                break;
            } else {
                failed.add(response);
            }
        }

        Response.Status status;
        // Failure messages follow the same precedence as in invokeChaincodeAsync: first rejection,
        // then last exception, then the fixed text.
        if (successful.size() == 0) {
            if (failed.size() > 0) {
                ProposalResponse firstError = failed.iterator().next();
                message = firstError.getMessage();
            } else if (message == null) {
                message = "No response was received from peers.";
            }

            status = Response.Status.FAILURE;
            message = "Invoking chaincode failed with error : " + message;
        } else {
            ProposalResponse successResponse = successful.iterator().next();
            message =  "Successful query chaincode transaction.";
            // The chaincode's response payload is decoded as UTF-8 text into value. The txId is
            // that of the query proposal, which was never ordered.
            value = successResponse.getProposalResponse().getResponse().getPayload().toStringUtf8();
            txId = successResponse.getTransactionID();
            status = Response.Status.SUCCESS;
        }
           return new ChaincodeTransactionResponse(
                   chaincodeTransactionRequest.getChannelName(),
                   chaincodeTransactionRequest.getChaincodeName(),
                   chaincodeTransactionRequest.getChaincodeVersion(),
                   chaincodeTransactionRequest.getChaincodePath(),
                   txId,
                   value,
                   status,
                   message);

    }

    /**
     * Looks the transaction up on the first constructor peer and returns the number of the block
     * that holds it. SDK failures are rethrown as FabricException.
     */
    public long getTransactionBlockNumber(final String transactionID) throws FabricException {
        try {
            BlockInfo block = chain.queryBlockByTransactionID(peers.iterator().next(), transactionID);
            return block.getBlockNumber();
        } catch (ProposalException | InvalidArgumentException e) {
            throw new FabricException(e);
        }
    }

    public BlockResponse getBlock(BlockRequest blockRequest) {
        String message = "";
        Block block = null;
        Response.Status status;
        try {
            // The request hash must be hex text. A non-hex string raises DecoderException and
            // gives a FAILURE response with a null block.
            BlockInfo blockInfo = chain.queryBlockByHash(Hex.decodeHex(blockRequest.getHash().toCharArray()));
            block = parseBlockInfo(blockInfo);
            status = Response.Status.SUCCESS;
        } catch (ProposalException | InvalidArgumentException | DecoderException | IOException e) {
             status = Response.Status.FAILURE;
             message = String.format("Getting latest block failed because of %s", e.getMessage());
        }
        return new BlockResponse(blockRequest.getChannelName(), block, status, message);
    }

    /**
     * Two queries: one for the chain height, then one for the newest block, read on the first
     * constructor peer.
     */
    public BlockResponse getLatestBlock(BlockRequest blockRequest) {
        String message = "";
        Block block = null;
        Response.Status status;
        try {
            BlockchainInfo blockchainInfo = chain.queryBlockchainInfo();
            // Block numbers start at 0, so the newest block is height minus one. Example: height
            // 10 reads block 9.
            BlockInfo blockInfo = chain.queryBlockByNumber(peers.iterator().next(), blockchainInfo.getHeight() - 1);
            block = parseBlockInfo(blockInfo);
            status = Response.Status.SUCCESS;
        } catch (ProposalException | InvalidArgumentException | IOException e) {
            status = Response.Status.FAILURE;
            message = String.format("Getting latest block failed because of %s", e.getMessage());
        }
        return new BlockResponse(blockRequest.getChannelName(), block, status, message);
    }

    /**
     * Returns up to N blocks, newest first.
     */
    public BlocksResponse getLatestBlocks(BlocksRequest blocksRequest) {
        String message = "";
        Collection<Block> blocks = new LinkedList<>();
        Response.Status status;
        try {
            BlockchainInfo blockchainInfo = chain.queryBlockchainInfo();

            // The loop stops at block 1 or after N blocks. Example: height 10 and N 3 read blocks
            // 9, 8 and 7, and the check at 6 gives 4 > 3 and ends the loop. N 0 returns an empty
            // list with SUCCESS.
            for (long i = blockchainInfo.getHeight() - 1; i > 0 && blockchainInfo.getHeight() - i <= blocksRequest.getN(); i--) {
                BlockInfo blockInfo = chain.queryBlockByNumber(peers.iterator().next(), i);
                blocks.add(parseBlockInfo(blockInfo));
            }

            status = Response.Status.SUCCESS;
        } catch (ProposalException | InvalidArgumentException | IOException e) {
            status = Response.Status.FAILURE;
            message = String.format("Getting latest block failed because of %s", e.getMessage());
        }
        return new BlocksResponse(blocksRequest.getChannelName(), blocks, status, message);
    }

    /**
     * The request's hash is used as the transaction ID. A malformed envelope payload or header
     * raises InvalidProtocolBufferException and gives a FAILURE response.
     */
    public TransactionResponse getTransaction(TransactionRequest transactionRequest) {
        String message = "";
        Transaction transaction = null;
        Response.Status status;
        try {
            TransactionInfo transactionInfo = chain.queryTransactionByID(transactionRequest.getHash());
            transaction = parseTransactionInfo(transactionInfo);
            status = Response.Status.SUCCESS;
        } catch (ProposalException | InvalidArgumentException | InvalidProtocolBufferException e) {
            status = Response.Status.FAILURE;
            message = String.format("Getting latest block failed because of %s", e.getMessage());
        }
        return new TransactionResponse(transactionRequest.getChannelName(), transaction, status, message);
    }

    public TransactionsResponse getLatestTransactions(TransactionsRequest transactionsRequest){
        String message = "";
        Collection<Transaction> transactions = new LinkedList<>();
        Response.Status status;
        try {
            BlockchainInfo blockchainInfo = chain.queryBlockchainInfo();

            // Walks down from the newest block as getLatestBlocks does, block 0 left out, taking
            // each block's transactions newest first until N are collected.
            for (long i = blockchainInfo.getHeight() - 1; i > 0 && transactions.size() < transactionsRequest.getN(); i--) {
                // Example with N 5: block 9 holds t1, t2, t3 and block 8 holds u1 to u4. The
                // result is t3, t2, t1, u4, u3, and the outer loop then stops.
                List<Transaction> blockTransactions = new ArrayList<>(parseBlockInfo(chain.queryBlockByNumber(peers.iterator().next(), i)).getTransactions());
                for (int j = blockTransactions.size() - 1; j >= 0 && transactions.size() < transactionsRequest.getN(); j--) {
                    transactions.add(blockTransactions.get(j));
                }
            }

            status = Response.Status.SUCCESS;
        } catch (ProposalException | InvalidArgumentException | IOException e) {
            status = Response.Status.FAILURE;
            message = String.format("Getting latest block failed because of %s", e.getMessage());
        }
        return new TransactionsResponse(transactionsRequest.getChannelName(), transactions, status, message);
    }

    /**
     * Builds a Transaction from the transaction's ID and the creation time carried in its
     * envelope. Parse errors go to the caller.
     */
    private Transaction parseTransactionInfo(TransactionInfo transactionInfo) throws InvalidProtocolBufferException {
        String hash = transactionInfo.getTransactionID();
        // The timestamp is the one in the channel header of the transaction's envelope.
        Common.ChannelHeader channelHeader = Common.ChannelHeader.parseFrom(
                Common.Payload.parseFrom(transactionInfo.getEnvelope().getPayload()).getHeader().getChannelHeader());
        // The protobuf timestamp becomes epoch milliseconds through the Date returned by
        // ProtoUtils.
        long timestamp = ProtoUtils.getDateFromTimestamp(channelHeader.getTimestamp()).getTime();

        return new Transaction(hash, timestamp);
    }

    /**
     * Converts an SDK BlockInfo into this SDK's Block. The IOException can only come from the DER
     * encoding of the hash input.
     */
    private Block parseBlockInfo(BlockInfo blockInfo) throws IOException {
        // A block's hash is the SHA-256 of the DER sequence of its number, previous hash and data hash.
        String hash = DigestUtils.sha256Hex(new DERSequence(new ASN1Encodable[] {new ASN1Integer(blockInfo.getBlockNumber()),
                new DEROctetString(blockInfo.getPreviousHash()), new DEROctetString(blockInfo.getDataHash())}).getEncoded());
        long n = blockInfo.getBlockNumber();
        // Stays 0 for a block with no envelopes, which then also has an empty transaction list.
        long timestamp = 0;
        Collection<Transaction> transactions = new LinkedList<>();
        // One transaction for each envelope; the block's timestamp is that of its last one.
        for (BlockInfo.EnvelopeInfo envelopeInfo : blockInfo.getEnvelopeInfos()) {
            timestamp = envelopeInfo.getTimestamp().getTime();
            transactions.add(new Transaction(envelopeInfo.getTransactionID(), timestamp));
        }
        return new Block(hash, n, timestamp, transactions);
    }

    private ChaincodeTransactionResponse chainCodeTxSync(final ChaincodeTransactionRequest chaincodeTransactionRequest,
                                                         CompletableFuture<BlockEvent.TransactionEvent> transactionFuture) {
        // Single-element arrays let the callback below write results, since a lambda can only
        // capture effectively final locals.
        String[] txID = new String[] {""};
        String[] message = new String[] {""};
        Response.Status[] status = new Response.Status[] {Response.Status.UNDEFINED};

        try {
            // get waits on the stage returned by thenAccept, so when it returns normally the
            // callback has already filled the arrays. The wait limit reuses the chain's proposal
            // wait time, read as milliseconds.
            transactionFuture.thenAccept(transactionEvent -> {
                txID[0] = transactionEvent.getTransactionID();
                message[0] = "Successful invoke chaincode transaction.";
                status[0] = Response.Status.SUCCESS;
            }).get(config.getProposalWaitTime(chainName), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption after
            // this method returns a response.
            Thread.currentThread().interrupt();
            message[0] = "Invoking chaincode failed because of interruption";
            status[0] = Response.Status.FAILURE;
        } catch (TimeoutException e) {
            message[0] = String.format("Invoking chaincode failed because of timeout(%d milliseconds) expiration", config.getProposalWaitTime(chainName));
            status[0] = Response.Status.FAILURE;
        } catch (ExecutionException e) {
            // An exceptionally completed transaction future ends here. Its message describes the
            // underlying cause, and txID stays empty.
            message[0] = String.format("Invoking chaincode failed because of %s", e.getMessage());
            status[0] = Response.Status.FAILURE;
        }

        return new ChaincodeTransactionResponse(
                chaincodeTransactionRequest.getChannelName(),
                chaincodeTransactionRequest.getChaincodeName(),
                chaincodeTransactionRequest.getChaincodeVersion(),
                chaincodeTransactionRequest.getChaincodePath(),
                txID[0],
                "",
                status[0],
                message[0]);
    }

    /**
     * Instantiated chaincodes are checked first, then installed ones, both on the first
     * constructor peer. Name, version and path must all match exactly. INSTANTIATED wins over
     * INSTALLED, and a chaincode in neither list is reported as UNINSTALLED with SUCCESS.
     */
    public ChaincodeResponse getChaincodeStatus(ChaincodeRequest chaincodeRequest) {
        ChaincodeResponse.ChaincodeStatus chaincodeStatus = ChaincodeResponse.ChaincodeStatus.UNDEFINED;
        Response.Status status = Response.Status.UNDEFINED;
        String message = "";

        try {
           List<Query.ChaincodeInfo> chaincodeInfos = chain.queryInstantiatedChaincodes(peers.iterator().next());
            for (Query.ChaincodeInfo chaincodeInfo: chaincodeInfos) {
                if (!chaincodeInfo.getName().equals(chaincodeRequest.getChaincodeName()))
                    continue;
                if (!chaincodeInfo.getVersion().equals(chaincodeRequest.getChaincodeVersion()))
                    continue;
                if (!chaincodeInfo.getPath().equals(chaincodeRequest.getChaincodePath()))
                    continue;
                chaincodeStatus = ChaincodeResponse.ChaincodeStatus.INSTANTIATED;
                status = Response.Status.SUCCESS;
                break;
            }

            if (chaincodeStatus == ChaincodeResponse.ChaincodeStatus.UNDEFINED) {
                // Installed chaincodes are queried through the client rather than through the
                // chain, and only when no instantiated match was found.
                chaincodeInfos = client.queryInstalledChaincodes(peers.iterator().next());
                // This loop has no break, unlike the one above. Every match sets the same two
                // values, so the result is the same whichever entry matches.
                for (Query.ChaincodeInfo chaincodeInfo : chaincodeInfos) {
                    if (!chaincodeInfo.getName().equals(chaincodeRequest.getChaincodeName()))
                        continue;
                    if (!chaincodeInfo.getVersion().equals(chaincodeRequest.getChaincodeVersion()))
                        continue;
                    if (!chaincodeInfo.getPath().equals(chaincodeRequest.getChaincodePath()))
                        continue;
                    chaincodeStatus = ChaincodeResponse.ChaincodeStatus.INSTALLED;
                    status = Response.Status.SUCCESS;
                }
            }

            if (chaincodeStatus == ChaincodeResponse.ChaincodeStatus.UNDEFINED) {
                chaincodeStatus = ChaincodeResponse.ChaincodeStatus.UNINSTALLED;
                status = Response.Status.SUCCESS;
            }

        } catch (ProposalException | InvalidArgumentException e) {
            // Either query throwing leaves chaincodeStatus UNDEFINED, because the second query
            // only runs while it still is.
            status = Response.Status.FAILURE;
            message = String.format("Querying chaincode status failed because of %s", e.getMessage());
        }

        return new ChaincodeResponse(
                chaincodeRequest.getChannelName(),
                chaincodeRequest.getChaincodeName(),
                chaincodeRequest.getChaincodeVersion(),
                chaincodeRequest.getChaincodePath(),
                chaincodeStatus,
                status,
                message);
    }

    /**
     * Returns the cached ID for this name, path and version, and builds and stores one on first
     * use. Example key for name cc, path p and version 1: cc:p:1.
     */
    private ChainCodeID getChaincodeID(String chaincodeName, String chaincodePath, String chaincodeVersion) {
        String key = chaincodeName + ":" + chaincodePath + ":" + chaincodeVersion;
        if (chaincodeIDs.containsKey(key)) {
            return chaincodeIDs.get(key);
        }
        ChainCodeID chainCodeID = ChainCodeID.newBuilder().setName(chaincodeName)
                .setVersion(chaincodeVersion)
                .setPath(chaincodePath).build();

        chaincodeIDs.put(key, chainCodeID);
        return chainCodeID;
    }

}
