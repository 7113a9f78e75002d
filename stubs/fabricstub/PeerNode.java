/*
 * Stand-in for a Hyperledger Fabric peer, not Fabric itself: it answers the system chaincodes
 * (cscc, lscc, qscc) that fabric-sdk-java 1.0.0-alpha2 calls, and runs every user chaincode as a
 * small key-value chaincode, against the state that FabricNetwork holds. Every answer is endorsed.
 */
package fabricstub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.protobuf.ByteString;
import io.grpc.stub.StreamObserver;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Ledger;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;
import org.hyperledger.fabric.protos.msp.Identities;
import org.hyperledger.fabric.protos.peer.Chaincode;
import org.hyperledger.fabric.protos.peer.EndorserGrpc;
import org.hyperledger.fabric.protos.peer.FabricProposal;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse;
import org.hyperledger.fabric.protos.peer.FabricTransaction;
import org.hyperledger.fabric.protos.peer.Query;

/**
 * Answers each endorsement proposal by decoding the channel, chaincode, arguments and creator MSP
 * ID, running the call against the ledger state held by FabricNetwork, and returning a signed
 * response whose writes apply only when the transaction commits; unlike a Fabric peer, it never
 * checks the signature on the proposal.
 */
class PeerNode extends EndorserGrpc.EndorserImplBase {

    /** A chaincode answer that is not SUCCESS. */
    static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private final FabricNetwork network;
    private final String name;
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, Query.ChaincodeInfo> installed = new ConcurrentHashMap<>();

    PeerNode(FabricNetwork network, String name) {
        this.network = network;
        this.name = name;
    }

    @Override
    public void processProposal(FabricProposal.SignedProposal signedProposal,
                                StreamObserver<FabricProposalResponse.ProposalResponse> responses) {
        try {
            FabricProposal.Proposal proposal = FabricProposal.Proposal.parseFrom(signedProposal.getProposalBytes());
            Common.Header header = Common.Header.parseFrom(proposal.getHeader());
            Common.ChannelHeader channelHeader = Common.ChannelHeader.parseFrom(header.getChannelHeader());
            String chaincode = FabricProposal.ChaincodeHeaderExtension.parseFrom(channelHeader.getExtension())
                    .getChaincodeId().getName();
            List<ByteString> args = Chaincode.ChaincodeInvocationSpec.parseFrom(
                    FabricProposal.ChaincodeProposalPayload.parseFrom(proposal.getPayload()).getInput())
                    .getChaincodeSpec().getInput().getArgsList();
            String mspid = Identities.SerializedIdentity.parseFrom(
                    Common.SignatureHeader.parseFrom(header.getSignatureHeader()).getCreator()).getMspid();
            Map<String, Map<String, ByteString>> writes = new LinkedHashMap<>();
            int status = 200;
            String message = "OK";
            ByteString payload = ByteString.EMPTY;
            try {
                payload = execute(chaincode, channelHeader.getChannelId(), args, writes);
            } catch (Failure e) {
                status = 500;
                message = e.getMessage();
            }
            responses.onNext(endorse(signedProposal, mspid, status, message, payload, writes));
            responses.onCompleted();
        } catch (Exception e) {
            responses.onError(io.grpc.Status.INTERNAL.withDescription(e.getMessage()).asRuntimeException());
        }
    }

    private FabricProposalResponse.ProposalResponse endorse(FabricProposal.SignedProposal signedProposal,
                                                            String mspid, int status, String message,
                                                            ByteString payload,
                                                            Map<String, Map<String, ByteString>> writes) throws Exception {
        // Only writes go into the read-write set, so the keys that get reads are not recorded,
        // unlike a Fabric peer, whose read set carries key versions that are checked at commit.
        Rwset.TxReadWriteSet.Builder results = Rwset.TxReadWriteSet.newBuilder();
        for (Map.Entry<String, Map<String, ByteString>> ns : writes.entrySet()) {
            KvRwset.KVRWSet.Builder kv = KvRwset.KVRWSet.newBuilder();
            ns.getValue().forEach((key, value) -> kv.addWrites(KvRwset.KVWrite.newBuilder().setKey(key).setValue(value)));
            results.addNsRwset(Rwset.NsReadWriteSet.newBuilder().setNamespace(ns.getKey()).setRwset(kv.build().toByteString()));
        }
        FabricProposalResponse.Response response = FabricProposalResponse.Response.newBuilder()
                .setStatus(status).setMessage(message).setPayload(payload).build();
        ByteString responsePayload = FabricProposalResponse.ProposalResponsePayload.newBuilder()
                .setProposalHash(FabricNetwork.sha256(signedProposal.getProposalBytes()))
                .setExtension(FabricProposal.ChaincodeAction.newBuilder().setResults(results.build().toByteString())
                        .setResponse(response).build().toByteString())
                .build().toByteString();
        // The endorser identity is looked up from the client's MSP ID, whereas a Fabric peer
        // endorses with its own identity.
        ByteString endorser = network.endorser(mspid).toByteString();
        return FabricProposalResponse.ProposalResponse.newBuilder().setVersion(1).setResponse(response)
                .setPayload(responsePayload)
                .setEndorsement(FabricProposalResponse.Endorsement.newBuilder().setEndorser(endorser)
                        .setSignature(network.sign(responsePayload.concat(endorser))))
                .build();
    }

    private ByteString execute(String chaincode, String channel, List<ByteString> args,
                               Map<String, Map<String, ByteString>> writes) throws Exception {
        String function = args.isEmpty() ? "" : args.get(0).toStringUtf8();
        switch (chaincode) {
            case "cscc":
                if (function.equals("JoinChain")) {
                    Common.Block genesis = Common.Block.parseFrom(args.get(1));
                    String id = FabricNetwork.channelHeader(Common.Payload.parseFrom(
                            Common.Envelope.parseFrom(genesis.getData().getData(0)).getPayload())).getChannelId();
                    if (network.ledger(id) == null) {
                        throw new Failure("channel " + id + " does not exist");
                    }
                    channels.add(id);
                    return ByteString.EMPTY;
                }
                if (function.equals("GetChannels")) {
                    Query.ChannelQueryResponse.Builder joined = Query.ChannelQueryResponse.newBuilder();
                    channels.forEach(id -> joined.addChannels(Query.ChannelInfo.newBuilder().setChannelId(id)));
                    return joined.build().toByteString();
                }
                break;
            case "lscc":
                return lifecycle(function, channel, args, writes);
            case "qscc":
                return ledgerQuery(function, args);
            default:
                return keyValue(chaincode, channel, function, args, writes);
        }
        throw new Failure("unknown function " + function + " of " + chaincode);
    }

    private ByteString lifecycle(String function, String channel, List<ByteString> args,
                                 Map<String, Map<String, ByteString>> writes) throws Exception {
        Query.ChaincodeQueryResponse.Builder list = Query.ChaincodeQueryResponse.newBuilder();
        switch (function) {
            case "install": {
                Chaincode.ChaincodeID id = Chaincode.ChaincodeDeploymentSpec.parseFrom(args.get(1))
                        .getChaincodeSpec().getChaincodeId();
                installed.put(id.getName() + ":" + id.getVersion(), Query.ChaincodeInfo.newBuilder()
                        .setName(id.getName()).setVersion(id.getVersion()).setPath(id.getPath()).build());
                return ByteString.EMPTY;
            }
            case "deploy": {
                joined(args.get(1).toStringUtf8());
                Chaincode.ChaincodeSpec spec = Chaincode.ChaincodeDeploymentSpec.parseFrom(args.get(2)).getChaincodeSpec();
                Chaincode.ChaincodeID id = spec.getChaincodeId();
                Query.ChaincodeInfo info = installed.get(id.getName() + ":" + id.getVersion());
                if (info == null) {
                    throw new Failure(String.format("chaincode %s:%s is not installed on %s", id.getName(), id.getVersion(), name));
                }
                List<ByteString> init = spec.getInput().getArgsList();
                if (init.size() % 2 != 1) {
                    throw new Failure("init expects key and value pairs");
                }
                writes.computeIfAbsent("lscc", k -> new LinkedHashMap<>()).put(id.getName(), info.toByteString());
                Map<String, ByteString> state = writes.computeIfAbsent(id.getName(), k -> new LinkedHashMap<>());
                for (int i = 1; i < init.size(); i += 2) {
                    state.put(init.get(i).toStringUtf8(), init.get(i + 1));
                }
                return ByteString.EMPTY;
            }
            case "getinstalledchaincodes":
                return list.addAllChaincodes(installed.values()).build().toByteString();
            case "getchaincodes":
                FabricNetwork.Ledger ledger = joined(channel);
                synchronized (network) {
                    for (ByteString info : ledger.namespace("lscc").values()) {
                        list.addChaincodes(Query.ChaincodeInfo.parseFrom(info));
                    }
                }
                return list.build().toByteString();
            default:
                throw new Failure("unknown function " + function + " of lscc");
        }
    }

    private ByteString ledgerQuery(String function, List<ByteString> args) throws Exception {
        FabricNetwork.Ledger ledger = joined(args.get(1).toStringUtf8());
        synchronized (network) {
            List<Common.Block> blocks = ledger.blocks;
            Common.Block last = blocks.get(blocks.size() - 1);
            switch (function) {
                case "GetChainInfo":
                    return Ledger.BlockchainInfo.newBuilder().setHeight(blocks.size())
                            .setCurrentBlockHash(FabricNetwork.headerHash(last))
                            .setPreviousBlockHash(last.getHeader().getPreviousHash()).build().toByteString();
                case "GetBlockByNumber": {
                    long number = Long.parseUnsignedLong(args.get(2).toStringUtf8());
                    if (number >= blocks.size()) {
                        throw new Failure("block " + number + " does not exist");
                    }
                    return blocks.get((int) number).toByteString();
                }
                case "GetBlockByHash":
                    for (Common.Block block : blocks) {
                        if (FabricNetwork.headerHash(block).equals(args.get(2))) {
                            return block.toByteString();
                        }
                    }
                    throw new Failure("no block has that hash");
                case "GetTransactionByID":
                case "GetBlockByTxID": {
                    String txId = args.get(2).toStringUtf8();
                    Long number = ledger.blockOfTx.get(txId);
                    if (number == null) {
                        throw new Failure("transaction " + txId + " does not exist");
                    }
                    Common.Block block = blocks.get(number.intValue());
                    // The validation code is always VALID, and the envelope is always the block's
                    // first one, whereas Fabric's qscc reports the code recorded for that
                    // transaction.
                    return function.equals("GetBlockByTxID") ? block.toByteString()
                            : FabricTransaction.ProcessedTransaction.newBuilder()
                            .setTransactionEnvelope(Common.Envelope.parseFrom(block.getData().getData(0)))
                            .setValidationCode(FabricTransaction.TxValidationCode.VALID_VALUE).build().toByteString();
                }
                default:
                    throw new Failure("unknown function " + function + " of qscc");
            }
        }
    }

    /** The key-value chaincode: put writes a key when its transaction commits, get answers a value. */
    private ByteString keyValue(String chaincode, String channel, String function, List<ByteString> args,
                                Map<String, Map<String, ByteString>> writes) throws Failure {
        FabricNetwork.Ledger ledger = joined(channel);
        synchronized (network) {
            if (!ledger.namespace("lscc").containsKey(chaincode)) {
                throw new Failure(String.format("chaincode %s is not instantiated on channel %s", chaincode, channel));
            }
            if (function.equals("put") && args.size() == 3) {
                writes.computeIfAbsent(chaincode, k -> new LinkedHashMap<>()).put(args.get(1).toStringUtf8(), args.get(2));
                return ByteString.EMPTY;
            }
            if (function.equals("get") && args.size() == 2) {
                ByteString value = ledger.namespace(chaincode).get(args.get(1).toStringUtf8());
                if (value == null) {
                    throw new Failure("key " + args.get(1).toStringUtf8() + " not found");
                }
                return value;
            }
        }
        if (function.equals("put") || function.equals("get")) {
            throw new Failure(function + (function.equals("put") ? " expects a key and a value" : " expects a key"));
        }
        throw new Failure("unknown function " + function + " of " + chaincode);
    }

    private FabricNetwork.Ledger joined(String channel) throws Failure {
        FabricNetwork.Ledger ledger = network.ledger(channel);
        if (ledger == null || !channels.contains(channel)) {
            throw new Failure(String.format("%s has not joined channel %s", name, channel));
        }
        return ledger;
    }
}
