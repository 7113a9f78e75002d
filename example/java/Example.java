/*
 * Walks one chain through a full session: it opens or creates the channel, then installs,
 * instantiates, invokes and queries a key-value chaincode, then reads blocks and transactions
 * back, printing each outcome. Every chaincode call goes through request(), so all of them share
 * the same channel, chaincode name, version and path strings. The transaction ID from the first
 * invoke is kept so that its transaction can be looked up near the end. The run finishes with
 * System.exit.
 */
import com.solmero.blockchain.baas.sdk.AppClient;
import com.solmero.blockchain.baas.sdk.common.Chain;
import com.solmero.blockchain.baas.sdk.common.Channel;
import com.solmero.blockchain.baas.sdk.dto.Block;
import com.solmero.blockchain.baas.sdk.dto.BlockRequest;
import com.solmero.blockchain.baas.sdk.dto.BlockResponse;
import com.solmero.blockchain.baas.sdk.dto.BlocksRequest;
import com.solmero.blockchain.baas.sdk.dto.BlocksResponse;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeResponse;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransaction;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransactionRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransactionResponse;
import com.solmero.blockchain.baas.sdk.dto.Response;
import com.solmero.blockchain.baas.sdk.dto.Transaction;
import com.solmero.blockchain.baas.sdk.dto.TransactionRequest;
import com.solmero.blockchain.baas.sdk.dto.TransactionsRequest;

/**
 * Uses the library as a user would, against the network that example/network.yaml describes.
 */
public class Example {
    private static final String CHANNEL = "mychannel";

    public static void main(String[] args) throws Exception {
        // The first program argument, if given, overrides the default configuration path; any
        // further arguments are ignored.
        AppClient client = new AppClient(args.length > 0 ? args[0] : "example/network.yaml");
        Chain chain = client.getChain("chain1");
        // Checking for the channel first lets the example run again on a network that already has
        // it; ChainTest expects createChannel on an existing channel to throw FabricException.
        Channel channel = chain.channelExists(CHANNEL) ? chain.getChannel(CHANNEL) : chain.createChannel(CHANNEL);
        System.out.println("channel " + channel.getName() + ": " + channel.getStatus());

        // request("", "") gives an empty function name and one empty-string argument, since the
        // second "" lands in the varargs array.
        print("install", chain.installChaincode(request("", "")));
        // init sets a = 100, and the next invoke overwrites it with 200, so the later query of a
        // reads 200 once that put is committed.
        print("instantiate", chain.instantiateChaincode(request("init", "a", "100")));
        // The response is kept because its transaction ID is looked up further down.
        ChaincodeTransactionResponse invoke = chain.invokeChaincode(request("put", "a", "200"));
        print("invoke put a 200", invoke);
        print("invoke put b 300", chain.invokeChaincode(request("put", "b", "300")));
        print("query get a", chain.queryChaincode(request("get", "a")));
        ChaincodeResponse status = chain.getChaincodeStatus(new ChaincodeRequest(CHANNEL, "mycc", "1.0", "kv"));
        print("chaincode status", status);
        // Prints the lifecycle state; ChannelTest shows it moving from UNINSTALLED through
        // INSTALLED to INSTANTIATED.
        System.out.println("  " + status.getData().getChaincodeStatus());

        // A null hash asks for the newest block instead of a block by hash, which ChannelTest
        // relies on as well.
        BlockResponse latest = chain.getLatestBlock(new BlockRequest(CHANNEL, null));
        print("latest block", latest);
        print(latest.getData().getBlock());
        // ChannelTest shows these come newest first, and that a count above the chain's length
        // returns every block from number 1 down.
        BlocksResponse blocks = chain.getLatestBlocks(new BlocksRequest(CHANNEL, 3));
        print("latest 3 blocks", blocks);
        blocks.getData().getBlocks().forEach(Example::print);
        // Fetching the newest block again by its own hash should report the same block number.
        BlockResponse byHash = chain.getBlock(new BlockRequest(CHANNEL, latest.getData().getBlock().getHash()));
        print("block by hash " + latest.getData().getBlock().getHash(), byHash);
        print(byHash.getData().getBlock());

        // This is the ID of the put a 200 transaction.
        String txID = invoke.getData().getChaincodeTransaction().getTransactionID();
        Transaction transaction = chain.getTransaction(new TransactionRequest(CHANNEL, txID)).getData().getTransaction();
        // A transaction that cannot be found prints null in place of its timestamp.
        System.out.println("transaction " + txID + ": " + (transaction == null ? null : transaction.getTimestamp()));
        System.out.println("latest 3 transactions:");
        chain.getLatestTransactions(new TransactionsRequest(CHANNEL, 3))
                .getData().getTransactions()
                .forEach(t -> System.out.println("  " + t.getHash() + " at " + t.getTimestamp()));
        // System.exit stops the JVM whatever threads the client still holds open.
        System.exit(0);
    }

    /**
     * Fills in the fixed channel, chaincode name, version and path, so callers pass only the
     * function and its arguments.
     */
    private static ChaincodeTransactionRequest request(String fnc, String... args) {
        return new ChaincodeTransactionRequest(CHANNEL, "mycc", "1.0", "kv", fnc, args);
    }

    /**
     * Every response prints its status and message; chaincode transaction responses also print the
     * transaction ID and the returned data, which for a query is the stored value.
     */
    private static void print(String call, Response response) {
        System.out.println(call + ": " + response.getStatus() + " " + response.getMessage());
        if (response instanceof ChaincodeTransactionResponse) {
            ChaincodeTransaction data = ((ChaincodeTransactionResponse) response).getData().getChaincodeTransaction();
            System.out.println("  txID " + data.getTransactionID() + ", value '" + data.getChaincodeData() + "'");
        }
    }

    /**
     * A null block prints nothing, so a lookup that found no block does not stop the run.
     */
    private static void print(Block block) {
        if (block == null) {
            return;
        }
        System.out.println("  block " + block.getN() + " hash " + block.getHash() + " at " + block.getTimestamp());
        for (Transaction transaction : block.getTransactions()) {
            System.out.println("    transaction " + transaction.getHash() + " at " + transaction.getTimestamp());
        }
    }
}
