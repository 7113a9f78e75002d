/*
 * Stand-in for a Hyperledger Fabric network, not Fabric itself: one process serves an orderer, an
 * event hub and one or more peers on loopback ports, sharing one in-memory state. It answers only
 * the gRPC calls that fabric-sdk-java 1.0.0-alpha2 makes for this library's jobs.
 */
package fabricstub;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;
import org.hyperledger.fabric.protos.msp.Identities;
import org.hyperledger.fabric.protos.msp.MspConfig;
import org.hyperledger.fabric.protos.orderer.Ab;
import org.hyperledger.fabric.protos.orderer.AtomicBroadcastGrpc;
import org.hyperledger.fabric.protos.peer.EventsGrpc;
import org.hyperledger.fabric.protos.peer.FabricProposal;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse;
import org.hyperledger.fabric.protos.peer.FabricTransaction;
import org.hyperledger.fabric.protos.peer.PeerEvents;

/**
 * Usage: {@code FabricNetwork <ordererPort> <eventHubPort> <peerPort>...}
 */
public class FabricNetwork {

    /** One channel's ledger: its blocks, its world state by namespace, and where each transaction is. */
    static class Ledger {
        final List<Common.Block> blocks = new ArrayList<>();
        final Map<String, Map<String, ByteString>> state = new HashMap<>();
        final Map<String, Long> blockOfTx = new HashMap<>();

        Map<String, ByteString> namespace(String name) {
            return state.computeIfAbsent(name, k -> new HashMap<>());
        }
    }

    private final Map<String, Ledger> ledgers = new HashMap<>();
    private final List<StreamObserver<PeerEvents.Event>> listeners = new CopyOnWriteArrayList<>();
    private final List<Server> servers = new ArrayList<>();
    private final KeyPair endorserKey;
    private final String caPem;
    private final String endorserPem;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: FabricNetwork <ordererPort> <eventHubPort> <peerPort>...");
            System.exit(2);
        }
        int[] peerPorts = new int[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            peerPorts[i - 2] = Integer.parseInt(args[i]);
        }
        FabricNetwork network = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), peerPorts);
        System.out.println("Fabric network stand-in serving on 127.0.0.1: orderer " + args[0] + ", event hub "
                + args[1] + ", peers " + String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)));
        for (Server server : network.servers) {
            server.awaitTermination();
        }
    }

    public static FabricNetwork start(int ordererPort, int eventHubPort, int... peerPorts) throws Exception {
        FabricNetwork network = new FabricNetwork();
        network.serve(ordererPort, network.new Orderer());
        network.serve(eventHubPort, network.new EventHub());
        for (int port : peerPorts) {
            network.serve(port, new PeerNode(network, "peer:" + port));
        }
        return network;
    }

    public void stop() {
        for (Server server : servers) {
            server.shutdownNow();
        }
    }

    private FabricNetwork() throws Exception {
        KeyPair caKey = newKeyPair();
        endorserKey = newKeyPair();
        X500Name ca = new X500Name("CN=stand-in CA");
        caPem = pem(certificate(ca, ca, caKey.getPublic(), caKey.getPrivate()));
        endorserPem = pem(certificate(ca, new X500Name("CN=stand-in peer"), endorserKey.getPublic(), caKey.getPrivate()));
    }

    private void serve(int port, BindableService service) throws Exception {
        servers.add(NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(service).build().start());
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(X500Name issuer, X500Name subject, java.security.PublicKey key,
                                               PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, key)
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    private static String pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    static ByteString sha256(ByteString data) {
        try {
            return ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(data.toByteArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As Fabric hashes a block: SHA-256 of the DER sequence of number, previous hash and data hash. */
    static ByteString headerHash(Common.Block block) {
        Common.BlockHeader header = block.getHeader();
        try {
            return sha256(ByteString.copyFrom(new DERSequence(new ASN1Encodable[] {new ASN1Integer(header.getNumber()),
                    new DEROctetString(header.getPreviousHash().toByteArray()),
                    new DEROctetString(header.getDataHash().toByteArray())}).getEncoded()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The identity the peers endorse with, under the MSP of the proposal's creator. */
    Identities.SerializedIdentity endorser(String mspid) {
        // All peers endorse with one key and certificate, issued by a CA made at start, under the
        // MSP ID passed in, unlike Fabric peers, which each sign with their own MSP identity.
        return Identities.SerializedIdentity.newBuilder().setMspid(mspid)
                .setIdBytes(ByteString.copyFromUtf8(endorserPem)).build();
    }

    ByteString sign(ByteString data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(endorserKey.getPrivate());
        signature.update(data.toByteArray());
        return ByteString.copyFrom(signature.sign());
    }

    synchronized Ledger ledger(String channel) {
        return ledgers.get(channel);
    }

    static Common.ChannelHeader channelHeader(Common.Payload payload) throws InvalidProtocolBufferException {
        return Common.ChannelHeader.parseFrom(payload.getHeader().getChannelHeader());
    }

    /** Orders an envelope: a new channel from a CONFIG_UPDATE, or the next block from a transaction. */
    synchronized Common.Status broadcast(Common.Envelope envelope) throws Exception {
        Common.Payload payload = Common.Payload.parseFrom(envelope.getPayload());
        Common.ChannelHeader header = channelHeader(payload);
        Ledger ledger = ledgers.get(header.getChannelId());
        if (header.getType() == Common.HeaderType.CONFIG_UPDATE_VALUE) {
            // A CONFIG_UPDATE for an existing channel is refused here, unlike Fabric, where it
            // updates that channel's configuration.
            if (ledger != null) {
                return Common.Status.BAD_REQUEST;
            }
            String mspid = Identities.SerializedIdentity.parseFrom(
                    Common.SignatureHeader.parseFrom(payload.getHeader().getSignatureHeader()).getCreator()).getMspid();
            ledger = new Ledger();
            ledgers.put(header.getChannelId(), ledger);
            append(ledger, genesisConfig(header.getChannelId(), mspid, envelope), header.getTxId());
            return Common.Status.SUCCESS;
        }
        if (header.getType() != Common.HeaderType.ENDORSER_TRANSACTION_VALUE) {
            return Common.Status.BAD_REQUEST;
        }
        if (ledger == null) {
            return Common.Status.NOT_FOUND;
        }
        for (FabricTransaction.TransactionAction action
                : FabricTransaction.Transaction.parseFrom(payload.getData()).getActionsList()) {
            FabricTransaction.ChaincodeActionPayload actionPayload =
                    FabricTransaction.ChaincodeActionPayload.parseFrom(action.getPayload());
            FabricProposal.ChaincodeAction chaincodeAction = FabricProposal.ChaincodeAction.parseFrom(
                    FabricProposalResponse.ProposalResponsePayload.parseFrom(
                            actionPayload.getAction().getProposalResponsePayload()).getExtension());
            for (Rwset.NsReadWriteSet ns : Rwset.TxReadWriteSet.parseFrom(chaincodeAction.getResults()).getNsRwsetList()) {
                for (KvRwset.KVWrite write : KvRwset.KVRWSet.parseFrom(ns.getRwset()).getWritesList()) {
                    // Writes go into state as soon as they are ordered, with no check of read
                    // versions, endorsements or signatures, unlike Fabric, where each peer
                    // validates a transaction at commit and may mark it invalid.
                    ledger.namespace(ns.getNamespace()).put(write.getKey(), write.getValue());
                }
            }
        }
        // One block per envelope, unlike a Fabric orderer, which batches transactions into blocks
        // by size and timeout.
        Common.Block block = append(ledger, envelope, header.getTxId());
        // Block events go out when the block is ordered, unlike Fabric, where the peer's event hub
        // sends them after its own commit.
        PeerEvents.Event event = PeerEvents.Event.newBuilder().setBlock(block).build();
        for (StreamObserver<PeerEvents.Event> listener : listeners) {
            try {
                listener.onNext(event);
            } catch (RuntimeException e) {
                listeners.remove(listener);
            }
        }
        return Common.Status.SUCCESS;
    }

    /** A CONFIG envelope whose MSP holds the root certificate that the endorsements chain to. */
    private Common.Envelope genesisConfig(String channel, String mspid, Common.Envelope update) {
        // The genesis config holds only an Application group with the creator's MSP, unlike
        // Fabric, whose genesis block also carries orderer settings and policies.
        MspConfig.MSPConfig msp = MspConfig.MSPConfig.newBuilder().setConfig(MspConfig.FabricMSPConfig.newBuilder()
                .setName(mspid).addRootCerts(ByteString.copyFromUtf8(caPem)).build().toByteString()).build();
        Configtx.ConfigGroup org = Configtx.ConfigGroup.newBuilder().putValues("MSP",
                Configtx.ConfigValue.newBuilder().setValue(msp.toByteString()).build()).build();
        Configtx.ConfigGroup application = Configtx.ConfigGroup.newBuilder().putGroups(mspid, org).build();
        Configtx.ConfigEnvelope config = Configtx.ConfigEnvelope.newBuilder().setLastUpdate(update)
                .setConfig(Configtx.Config.newBuilder().setChannelGroup(
                        Configtx.ConfigGroup.newBuilder().putGroups("Application", application))).build();
        long millis = System.currentTimeMillis();
        Common.ChannelHeader header = Common.ChannelHeader.newBuilder().setType(Common.HeaderType.CONFIG_VALUE)
                .setChannelId(channel).setTimestamp(com.google.protobuf.Timestamp.newBuilder()
                        .setSeconds(millis / 1000).setNanos((int) (millis % 1000) * 1000000)).build();
        return Common.Envelope.newBuilder().setPayload(Common.Payload.newBuilder()
                .setHeader(Common.Header.newBuilder().setChannelHeader(header.toByteString()))
                .setData(config.toByteString()).build().toByteString()).build();
    }

    /** Cuts a block of one envelope, chained to the one before, its LAST_CONFIG the genesis block. */
    private Common.Block append(Ledger ledger, Common.Envelope envelope, String txId) {
        long number = ledger.blocks.size();
        ByteString previous = number == 0 ? ByteString.EMPTY : headerHash(ledger.blocks.get((int) number - 1));
        Common.Metadata lastConfig = Common.Metadata.newBuilder()
                .setValue(Common.LastConfig.newBuilder().setIndex(0).build().toByteString()).build();
        // Every transaction is marked VALID, unlike Fabric, where the committing peer sets each
        // validation code.
        Common.Block block = Common.Block.newBuilder()
                .setHeader(Common.BlockHeader.newBuilder().setNumber(number).setPreviousHash(previous)
                        .setDataHash(sha256(envelope.toByteString())))
                .setData(Common.BlockData.newBuilder().addData(envelope.toByteString()))
                .setMetadata(Common.BlockMetadata.newBuilder().addMetadata(ByteString.EMPTY)
                        .addMetadata(lastConfig.toByteString())
                        .addMetadata(ByteString.copyFrom(new byte[] {FabricTransaction.TxValidationCode.VALID_VALUE}))
                        .addMetadata(ByteString.EMPTY))
                .build();
        ledger.blocks.add(block);
        ledger.blockOfTx.put(txId, number);
        return block;
    }

    /** The block a seek asks for, or null when the channel or block is missing. */
    synchronized Common.Block seek(Common.Envelope envelope) throws InvalidProtocolBufferException {
        Common.Payload payload = Common.Payload.parseFrom(envelope.getPayload());
        Ledger ledger = ledgers.get(channelHeader(payload).getChannelId());
        if (ledger == null) {
            return null;
        }
        Ab.SeekPosition start = Ab.SeekInfo.parseFrom(payload.getData()).getStart();
        // Any start position other than SPECIFIED, oldest included, gives the newest block, unlike
        // Fabric, where oldest means block 0.
        long number = start.getTypeCase() == Ab.SeekPosition.TypeCase.SPECIFIED ? start.getSpecified().getNumber() : ledger.blocks.size() - 1;
        return number < ledger.blocks.size() ? ledger.blocks.get((int) number) : null;
    }

    class Orderer extends AtomicBroadcastGrpc.AtomicBroadcastImplBase {
        @Override
        public StreamObserver<Common.Envelope> broadcast(StreamObserver<Ab.BroadcastResponse> responses) {
            return new Requests<Common.Envelope>(responses) {
                @Override
                public void onNext(Common.Envelope envelope) {
                    Common.Status status;
                    try {
                        status = FabricNetwork.this.broadcast(envelope);
                    } catch (Exception e) {
                        status = Common.Status.BAD_REQUEST;
                    }
                    responses.onNext(Ab.BroadcastResponse.newBuilder().setStatus(status).build());
                    responses.onCompleted();
                }
            };
        }

        @Override
        public StreamObserver<Common.Envelope> deliver(StreamObserver<Ab.DeliverResponse> responses) {
            return new Requests<Common.Envelope>(responses) {
                @Override
                public void onNext(Common.Envelope envelope) {
                    Common.Block block;
                    try {
                        block = seek(envelope);
                    } catch (InvalidProtocolBufferException e) {
                        block = null;
                    }
                    // Only the start block is sent, whatever stop position the seek gives, unlike
                    // Fabric, which delivers every block from start to stop.
                    if (block != null) {
                        responses.onNext(Ab.DeliverResponse.newBuilder().setBlock(block).build());
                    }
                    responses.onNext(Ab.DeliverResponse.newBuilder()
                            .setStatus(block != null ? Common.Status.SUCCESS : Common.Status.NOT_FOUND).build());
                    responses.onCompleted();
                }
            };
        }
    }

    class EventHub extends EventsGrpc.EventsImplBase {
        @Override
        public StreamObserver<PeerEvents.SignedEvent> chat(StreamObserver<PeerEvents.Event> events) {
            return new Requests<PeerEvents.SignedEvent>(events) {
                @Override
                public void onNext(PeerEvents.SignedEvent signedEvent) {
                    try {
                        if (PeerEvents.Event.parseFrom(signedEvent.getEventBytes()).getEventCase()
                                == PeerEvents.Event.EventCase.REGISTER
                                && !listeners.contains(events)) {
                            listeners.add(events);
                        }
                    } catch (InvalidProtocolBufferException e) {
                        events.onError(e);
                    }
                }

                @Override
                public void onCompleted() {
                    listeners.remove(events);
                    super.onCompleted();
                }
            };
        }
    }

    /** A request stream that ends its answer stream when the client ends or fails. */
    abstract static class Requests<T> implements StreamObserver<T> {
        private final StreamObserver<?> responses;

        Requests(StreamObserver<?> responses) {
            this.responses = responses;
        }

        @Override
        public void onError(Throwable t) {
            onCompleted();
        }

        @Override
        public void onCompleted() {
            try {
                responses.onCompleted();
            } catch (IllegalStateException e) {
                // already completed
            }
        }
    }
}
