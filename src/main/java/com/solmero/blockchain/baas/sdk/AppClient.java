/*
 * Loads the configuration file once when constructed, then hands out one Chain per chain name,
 * creating it on first request and caching it.
 */
package com.solmero.blockchain.baas.sdk;

import com.solmero.blockchain.baas.sdk.common.Chain;
import com.solmero.blockchain.baas.sdk.common.Config;
import com.solmero.blockchain.baas.sdk.exception.ConfigurationException;
import com.solmero.blockchain.baas.sdk.exception.fabric.FabricException;

import java.util.concurrent.ConcurrentHashMap;

public class AppClient {
	private ConcurrentHashMap<String, Chain> chains;
	public AppClient(String configFilePath) throws ConfigurationException {
		chains = new ConcurrentHashMap<String, Chain>();
		Config.loadConfig(configFilePath);
	}	
		
	/**
	 * Synchronized, so two first calls for one name cannot both build a Chain; a failing Chain
	 * constructor caches nothing, so the next call tries again.
	 */
	public synchronized Chain getChain (String chainName)
			throws ConfigurationException, FabricException {
		if (chains.containsKey(chainName))
			return chains.get(chainName);
		else {
			Chain chain = new Chain(chainName);
			chains.put(chainName, chain);
			return chain;
		}
	}
}
