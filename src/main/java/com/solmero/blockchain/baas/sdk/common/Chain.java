/*
 * Represents one configured blockchain network. The constructor builds one Fabric client,
 * registers each peer, orderer and event hub listed for the chain, and sets the user. Channels
 * come from createChannel, which creates them on the network from a configuration transaction, or
 * from getChannel, which wraps an existing one. Both fill per-channel node lists through
 * initParams and cache the result by name. The request methods pick the Channel by the request's
 * channel name and delegate to it.
 */
package com.solmero.blockchain.baas.sdk.common;

import com.solmero.blockchain.baas.sdk.dto.BlockRequest;
import com.solmero.blockchain.baas.sdk.dto.BlockResponse;
import com.solmero.blockchain.baas.sdk.dto.BlocksRequest;
import com.solmero.blockchain.baas.sdk.dto.BlocksResponse;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeResponse;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransactionRequest;
import com.solmero.blockchain.baas.sdk.dto.ChaincodeTransactionResponse;
import com.solmero.blockchain.baas.sdk.dto.TransactionRequest;
import com.solmero.blockchain.baas.sdk.dto.TransactionResponse;
import com.solmero.blockchain.baas.sdk.dto.TransactionsRequest;
import com.solmero.blockchain.baas.sdk.dto.TransactionsResponse;
import com.solmero.blockchain.baas.sdk.exception.ConfigurationException;
import com.solmero.blockchain.baas.sdk.exception.fabric.FabricException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChainConfiguration;
import org.hyperledger.fabric.sdk.EventHub;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.exception.CryptoException;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;
import org.hyperledger.fabric.sdk.exception.TransactionException;
import org.hyperledger.fabric.sdk.security.CryptoSuite;

public class Chain {
	/**
	 * Static, so every Chain shares one reference; each constructor reassigns it from
	 * Config.getConfig(), and all later methods read it.
	 */
	private static Config config;
	private String chainName;
	private HFClient client; // each Chain has its own client and corresponding CA. 
	/**
	 * Node objects keyed by configured name; initParams reads only their names and URLs from these
	 * maps.
	 */
	private ConcurrentHashMap<String, Peer> peers;
	private ConcurrentHashMap<String, Orderer> orderers;
	private ConcurrentHashMap<String, EventHub> eventHubs;
	/**
	 * Channels built by createChannel or getChannel, keyed by channel name; channelExists consults
	 * this before asking a peer.
	 */
	private ConcurrentHashMap<String, Channel> channels;
	
	public Chain(String chainName)
			throws ConfigurationException, FabricException {
		
		// The three null checks reject a chain whose peer, orderer or event hub map is missing,
		// before any client or field is set up.
		config = Config.getConfig();
		if (config.getPeers(chainName) == null)
			throw new ConfigurationException(String.format("No valid peer found in chain %s", chainName));
		if (config.getOrderers(chainName) == null)
			throw new ConfigurationException(String.format("No valid orderer found in chain %s", chainName));
		if (config.getEventHubs(chainName) == null)
			throw new ConfigurationException(String.format("No valid event hub found in chain %s", chainName));
		
		this.chainName = chainName;		
		this.client = HFClient.createNewInstance();		
		this.peers = new ConcurrentHashMap<String, Peer>();
		this.orderers = new ConcurrentHashMap<String, Orderer>();
		this.eventHubs = new ConcurrentHashMap<String, EventHub>();
		this.channels = new ConcurrentHashMap<String, Channel>();
		
		// Any InvalidArgumentException, IOException or CryptoException from here through the user
		// context is rethrown as FabricException.
		try {
			client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
			// Each configured entry maps a node name to its URL; the null third argument supplies
			// no extra connection properties.
			for (Map.Entry<String, String> e : config.getPeers(chainName).entrySet())   
				peers.put(e.getKey(), client.newPeer(e.getKey(), e.getValue(), null));
			
			for (Map.Entry<String, String> e : config.getOrderers(chainName).entrySet())   		            
				orderers.put(e.getKey(), client.newOrderer(e.getKey(), e.getValue(), null));
			
			for (Map.Entry<String, String> e : config.getEventHubs(chainName).entrySet())           // TODO: need to close event hub?
				eventHubs.put(e.getKey(), client.newEventHub(e.getKey(), e.getValue(), null));
			
			// The user context comes last, after all nodes are registered; a failure here still
			// throws after the maps are filled. The enrollment comes from the configured PEM files.
			client.setUserContext(new User(config.getUserName(chainName), config.getUserMSPID(chainName), 
					config.getUserAffiliation(chainName), config.getUserCertPath(chainName), config.getUserKeyStorePath(chainName)));
			
		} catch (InvalidArgumentException | IOException | CryptoException e) {
			throw new FabricException(e);
		}
	}
	
	public String getName() {
		return this.chainName;
	}
	
	/**
	 * Creates the channel on the network from its configuration transaction file and caches the
	 * result, replacing any Channel already stored under that name; unlike getChannel it does not
	 * look in the cache first.
	 */
	public Channel createChannel(String channelName)
			throws ConfigurationException, FabricException {
		
		Collection<Orderer> orderers = new Vector<Orderer>();
		Collection<Peer> peers = new Vector<Peer>();
		Collection<EventHub> eventHubs = new Vector<EventHub>();
		initParams(channelName, peers, orderers, eventHubs); // throws ConfigurationException
		// Uses the first orderer initParams built; if the channel lists no orderer, the collection
		// is empty and next() throws NoSuchElementException.
		Orderer orderer = orderers.iterator().next();
		ChainConfiguration channelConfig = null;
		try {
			// The file path is looked up per chain and channel; a read failure becomes a
			// ConfigurationException carrying only the message text.
			channelConfig = new ChainConfiguration(new File(config.getChannelTxPath(chainName, channelName)));
		} catch (IOException e) {
			throw new ConfigurationException("Loading channel configuration failed with error : " + e.getMessage());
		}
		
		org.hyperledger.fabric.sdk.Chain chain;
		try {
			// This three-argument form creates the channel through the given orderer; a
			// TransactionException here means the orderer did not accept it.
			chain = client.newChain(channelName, orderer, channelConfig);
		} catch (TransactionException | InvalidArgumentException e) {
			throw new FabricException(e);
		}
		
		// Passes false as the last argument; getChannel passes true for channels it only wraps.
		Channel channel = new Channel(chainName, channelName, chain, client, peers, orderers, eventHubs, false);
		channels.put(channelName, channel);
		return channel;
		
	}
	
	/**
	 * Returns the cached Channel, or builds a local handle for a channel the configuration lists,
	 * without creating it on the network. Synchronized so concurrent first calls for one name
	 * build a single Channel. Every request method below goes through here, so the first request
	 * for a channel pays the node setup.
	 */
	public synchronized Channel getChannel(String channelName) throws ConfigurationException, FabricException {
		
		if (channels.containsKey(channelName))
			return channels.get(channelName);

		Collection<Orderer> orderers = new Vector<Orderer>();
		Collection<Peer> peers = new Vector<Peer>();
		Collection<EventHub> eventHubs = new Vector<EventHub>();
		initParams(channelName, peers, orderers, eventHubs); // throws ConfigurationException
		
		//TO DO: compare input channel name to channel names? 
		org.hyperledger.fabric.sdk.Chain chain;
		try {
			// The one-argument newChain builds only a local chain object; its nodes reach Channel
			// through the collections instead.
			chain = client.newChain(channelName);
		} catch (InvalidArgumentException e) {
			throw new FabricException(e);
		}
		
		Channel channel = new Channel(this.chainName, channelName, chain, client, peers, orderers, eventHubs, true);
		channels.put(channelName, channel);
		return channel;
		
	}
	
	/**
	 * Answers from the cache first; otherwise asks the channel's first configured peer which
	 * channels it has joined. A channel missing from configuration throws ConfigurationException
	 * rather than returning false, and a positive answer from the peer is not cached.
	 */
	public boolean channelExists(String channelName) throws ConfigurationException, FabricException {

		if (channels.containsKey(channelName))
			return true; 
		else {
			Collection<Orderer> orderers = new Vector<Orderer>();
			Collection<Peer> peers = new Vector<Peer>();
			Collection<EventHub> eventHubs = new Vector<EventHub>();
			initParams(channelName, peers, orderers, eventHubs); // throws ConfigurationException
			
			try {
				// If the channel lists no peer, next() throws NoSuchElementException before any
				// query is sent.
				Set<String> channelNames = client.queryChannels(peers.iterator().next());
				return channelNames.contains(channelName);
			} catch (InvalidArgumentException | ProposalException e) {
				throw new FabricException(e);
			}
		}
	}
	
	
	/**
	 * Each request method below routes by the request's channel name through getChannel, so an
	 * unknown channel surfaces as ConfigurationException before the Channel sees the request; the
	 * request object is passed on whole.
	 */
	public ChaincodeTransactionResponse installChaincode(ChaincodeTransactionRequest chaincodeTransactionRequest)
			throws ConfigurationException, FabricException {
		return getChannel(chaincodeTransactionRequest.getChannelName()).installChaincode(chaincodeTransactionRequest);
	}
	
	
	/**
	 * The async variants return the Channel's future unchanged, but a failed channel lookup is
	 * still thrown at once rather than through the future.
	 */
	public CompletableFuture<BlockEvent.TransactionEvent> instantiateChaincodeAsync(ChaincodeTransactionRequest chaincodeTransactionRequest)
		throws ConfigurationException, FabricException {
		return getChannel(chaincodeTransactionRequest.getChannelName()).instantiateChaincodeAsync(chaincodeTransactionRequest);
	}
	
	public CompletableFuture<BlockEvent.TransactionEvent> invokeChaincodeAsync(ChaincodeTransactionRequest chaincodeTransactionRequest)
		throws ConfigurationException, FabricException {
		return getChannel(chaincodeTransactionRequest.getChannelName()).invokeChaincodeAsync(chaincodeTransactionRequest);
	}
	
	public ChaincodeTransactionResponse instantiateChaincode(ChaincodeTransactionRequest chaincodeTransactionRequest)
			throws ConfigurationException, FabricException {
		return getChannel(chaincodeTransactionRequest.getChannelName()).instantiateChaincode(chaincodeTransactionRequest);
	}
	
	public ChaincodeTransactionResponse invokeChaincode(ChaincodeTransactionRequest chaincodeTransactionRequest)
			throws ConfigurationException, FabricException {
		return getChannel(chaincodeTransactionRequest.getChannelName()).invokeChaincode(chaincodeTransactionRequest);
	}
	
	public ChaincodeTransactionResponse queryChaincode(ChaincodeTransactionRequest chaincodeTransactionRequest)
			throws ConfigurationException, FabricException {
		return getChannel(chaincodeTransactionRequest.getChannelName()).queryChaincode(chaincodeTransactionRequest);
	}
	
	public ChaincodeResponse getChaincodeStatus(ChaincodeRequest chaincodeRequest)
			throws ConfigurationException, FabricException {
		return getChannel(chaincodeRequest.getChannelName()).getChaincodeStatus(chaincodeRequest);
	}
	
	
	/**
	 * The block and transaction queries below delegate the same way and add no checks of their
	 * own.
	 */
	public BlockResponse getBlock (BlockRequest blockRequest)
			throws ConfigurationException, FabricException {
		return getChannel(blockRequest.getChannelName()).getBlock(blockRequest);
	}
	
	public BlockResponse getLatestBlock(BlockRequest blockRequest)
			throws ConfigurationException, FabricException {
		return getChannel(blockRequest.getChannelName()).getLatestBlock(blockRequest);
	}
	
	public BlocksResponse getLatestBlocks(BlocksRequest blocksRequest)
			throws ConfigurationException, FabricException {
		return getChannel(blocksRequest.getChannelName()).getLatestBlocks(blocksRequest);
		
	}
	
	public TransactionResponse getTransaction(TransactionRequest transactionRequest)
			throws ConfigurationException, FabricException {
		return getChannel(transactionRequest.getChannelName()).getTransaction(transactionRequest);
	}
	
	public TransactionsResponse getLatestTransactions(TransactionsRequest transactionsRequest)
			throws ConfigurationException, FabricException {
		return getChannel(transactionsRequest.getChannelName()).getLatestTransactions(transactionsRequest);
	}
	
	/**
	 * Fills the caller's collections with new node objects for the channel, built from this chain's
	 * configured names and URLs, since the SDK binds each node object to one channel; throws on the
	 * first name missing from this chain's maps, leaving the collections partly filled.
	 */
	private void initParams(String channelName,
			Collection<Peer> peers,
			Collection<Orderer> orderers,
			Collection<EventHub> eventHubs) throws ConfigurationException, FabricException {
		
		// Checked before any node is built, so an unlisted channel leaves the caller's collections
		// empty.
		if (!config.channelExists(chainName, channelName))
			throw new ConfigurationException(String.format("Channel %s not found.", channelName));
		
		try {
			// Names are added in the order config returns them, which decides the orderer
			// createChannel uses and the peer channelExists queries.
			for (String peerName : config.getPeerNames(chainName, channelName)) {
				if (!this.peers.containsKey(peerName))
					throw new ConfigurationException(String.format("Peer %s not found in channel %s.", peerName, channelName));
				// A new Peer is built from the stored URL for each call, so two channels never
				// share a node object.
				peers.add(client.newPeer(peerName, this.peers.get(peerName).getUrl(), null));
			}
		
			for (String ordererName : config.getOrdererNames(chainName, channelName)) {
				if (!this.orderers.containsKey(ordererName))
					throw new ConfigurationException(String.format("Orderer %s not found in channel %s.", ordererName, channelName));
				orderers.add(client.newOrderer(ordererName, this.orderers.get(ordererName).getUrl(), null));
			}
		
			for (String eventHubName : config.getEventHubNames(chainName, channelName)) {
				if (!this.eventHubs.containsKey(eventHubName))
					throw new ConfigurationException(String.format("EventHub %s not found in channel %s.", eventHubName, channelName));
				eventHubs.add(client.newEventHub(eventHubName, this.eventHubs.get(eventHubName).getUrl(), null));
			}
		} catch (InvalidArgumentException e) {
			// Only InvalidArgumentException from node creation is wrapped; a
			// ConfigurationException thrown inside the loops passes through this catch unchanged.
			throw new FabricException(e);
		}
		
	}
	
}
