/*
 * Loads one YAML file into a static map of dotted keys and string values, then answers per-chain
 * and per-channel lookups from that map. loadConfig must succeed before getConfig, which throws
 * until the single instance exists. Nested YAML maps are flattened into keys such as
 * app.chains.<chain>.<prop>. Each getter builds such a key, reads the string and falls back to its
 * own default, null or empty. List properties are split at commas, and chain-level lists are
 * further split at an @ into a map from the left part to the right part.
 */
package com.solmero.blockchain.baas.sdk.common;

import com.solmero.blockchain.baas.sdk.exception.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Config {
    //Config property name
    private static final String PEERS = "peers";
    private static final String ORDERERS = "orderers";
    private static final String EVENTHUBS = "eventhubs";
    private static final String CHANNELTX_PATH = "channeltx.path";
    private static final String CHAINCODE_PATH = "chaincode.path";
    private static final String CHAINCODE_ENDORSEMENTPOLICY = "chaincode.endorsementpolicy";
    private static final String CA = "caserver";
    private static final String USER_NAME = "user.name";
    private static final String USER_MSPID = "user.mspid";
    private static final String USER_AFFILIATION = "user.affiliation";
    private static final String USER_CERTPATH = "user.certpath";
    private static final String USER_KEYSTOREPATH = "user.keystorepath";
    private static final String PROPOSAL_WAITTIME = "proposal.waittime";

    //Config regex parse
    private static final String listReg = "[ \t]*,[ \t]*";
    /**
     * nameReg, like listReg above, allows spaces or tabs around its separator: "p0 , p1" splits
     * into ["p0", "p1"] on the comma, and "p0 @ h:7051" splits into ["p0", "h:7051"] on the @.
     */
    private static final String nameReg = "[ \t]*@[ \t]*";
    /**
     * Stays null until loadConfig first succeeds, and later loadConfig calls leave it as it is.
     */
    private static Config config = null;
    /**
     * Static and filled during construction by parseYaml. Every value is the toString of a YAML
     * scalar, so a number 30000 is kept as the string "30000".
     */
    private static HashMap<String, String> properties = new HashMap<String, String>();

    /**
     * Resolves the path to an absolute file and parses it with SnakeYAML, wrapping any
     * IOException. A root that is not a mapping is rejected, such as a list, a scalar or a null
     * result.
     */
    private Config(String configFilePath) throws ConfigurationException {
        File configFile = new File(configFilePath).getAbsoluteFile();
        Object obj = null;
        try (FileInputStream in = new FileInputStream(configFile)) {

            obj = new Yaml().load(in);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }

        if (obj instanceof Map) {
            parseYaml((Map) obj, "");
        } else{
            throw new ConfigurationException("Invalid configuration yaml file.");
        }
    }

    /**
     * Only the first successful call reads a file, so a later call with another path keeps the
     * first configuration. If construction throws, config stays null and a later call tries again.
     */
    public static void loadConfig(String configFilePath) throws ConfigurationException{
        if(null == config){
            config = new Config(configFilePath);
        }
    }
    
    /**
     * Recursively flattens nested maps, joining keys with dots: {app:{chains:{c1:{peers:"p0@h"}}}}
     * gives the key app.chains.c1.peers. Null values are skipped. A scalar at the root gets a
     * leading dot because the prefix is empty, so root key x becomes ".x".
     */
    @SuppressWarnings("unchecked")
    private void parseYaml(Map<String, Object> props, String prefix){
        for(Map.Entry<String, Object> entry : props.entrySet()){
            Object oval = entry.getValue();
            Map<String, Object> mval = oval instanceof Map ? (Map<String, Object>)oval : null;

            if(mval != null){
                // Only the root call starts with an empty prefix, so nested keys never begin with
                // a dot.
                parseYaml(mval, prefix.equals("") ? entry.getKey() : prefix + "." + entry.getKey());
            } else if(oval != null){
                // A YAML sequence is not a Map, so it is stored as its toString form, such as "[a,
                // b]", and is not split here.
                properties.put(prefix + "." + entry.getKey(), oval.toString());
            }
        }
    }

    /**
     * Package-private accessor that throws until loadConfig has succeeded.
     */
    static Config getConfig() throws ConfigurationException {
        if(null == config){
            throw new ConfigurationException("Configuration file is not loaded.");
        }
        return config;
    }

    //Get property of config file, return defaultValue if the property is not exists.
    private String getProperty(String property, String defaultValue){
        // Null values were never stored, so a present key always yields a non-null string, and
        // defaultValue is returned only for absent keys.
        if (!properties.containsKey(property)) {
            return defaultValue;
        } else {
            return properties.get(property);
        }
    }

    //Split string to String Array
    private String[] split(String value, String delimiter) {
        // A null value passes through as a null array instead of throwing. String.split drops
        // trailing empty items, so "a,b," gives ["a", "b"].
        return (value != null ? value.split(delimiter) : null);
    }

    //Split string to HashMap
    private HashMap<String, String> splitPair(String[] values, String delimiter) {
        if(values == null) return null;
        HashMap<String, String> ret = new HashMap<String, String>();
        for(String value : values) {
            String[] pair = value.split(delimiter);
            if(pair.length == 2) {
                ret.put(pair[0], pair[1]);
            }
        }
        return ret;
    }

    //Get property key which contains partial information, same below
    private String getChannelPropKey(String chainName, String channelName, String propName) {
        // For chain c1, channel ch1 and property peers this gives
        // app.chains.c1.channels.ch1.peers.
        return "app.chains." + chainName + ".channels." + channelName + "." + propName;
    }

    private String getChainPropKey(String chainName, String propName) {
        // For chain c1 and property caserver this gives app.chains.c1.caserver.
        return "app.chains." + chainName + "." + propName;
    }

    /**
     * Returns null when the chain has no peers key, because both split and splitPair pass null
     * through.
     */
    HashMap<String, String> getPeers(String chainName) {
        return splitPair(split(getProperty(getChainPropKey(chainName, PEERS), null), listReg), nameReg);
    }

    HashMap<String, String> getOrderers(String chainName) {
        return splitPair(split(getProperty(getChainPropKey(chainName, ORDERERS), null), listReg), nameReg);
    }

    HashMap<String, String> getEventHubs(String chainName) {
        return splitPair(split(getProperty(getChainPropKey(chainName, EVENTHUBS), null), listReg), nameReg);
    }

    /**
     * Channel-level lists hold plain names and are not split at an @.
     */
    String[] getPeerNames(String chainName, String channelName) {
        return split(getProperty(getChannelPropKey(chainName, channelName, PEERS), null), listReg);
    }

    String[] getOrdererNames(String chainName, String channelName) {
        return split(getProperty(getChannelPropKey(chainName, channelName, ORDERERS), null), listReg);
    }

    String[] getEventHubNames(String chainName, String channelName) {
        return split(getProperty(getChannelPropKey(chainName, channelName, EVENTHUBS), null), listReg);
    }

    String getChannelTxPath(String chainName, String channelName) {
        // A missing channeltx.path gives "/ch1.tx" for channel ch1. With the path /cfg the result
        // is "/cfg/ch1.tx".
        return getProperty(getChainPropKey(chainName, CHANNELTX_PATH), "") + "/" + channelName + ".tx";
    }

    String getChaincodePath(String chainName) {
        return getProperty(getChainPropKey(chainName, CHAINCODE_PATH), "");
    }
    
    String getChaincodeEndorsementPolicy(String chainName) {
        return getProperty(getChainPropKey(chainName, CHAINCODE_ENDORSEMENTPOLICY), "");
    }

    String getCA(String chainName){
        return getProperty(getChainPropKey(chainName, CA), null);
    }

    String getUserName(String chainName){
        return getProperty(getChainPropKey(chainName, USER_NAME), null);
    }

    String getUserMSPID(String chainName){
        return getProperty(getChainPropKey(chainName, USER_MSPID), null);
    }

    String getUserAffiliation(String chainName){
        return getProperty(getChainPropKey(chainName, USER_AFFILIATION), null);
    }
    
    String getUserCertPath(String chainName){
        return getProperty(getChainPropKey(chainName, USER_CERTPATH), null);
    }
    
    String getUserKeyStorePath(String chainName){
        return getProperty(getChainPropKey(chainName, USER_KEYSTOREPATH), null);
    }

    long getProposalWaitTime(String chainName) {

        // Uses 30000 when the key is absent. A non-numeric value throws NumberFormatException.
        return Long.parseLong(getProperty(getChainPropKey(chainName, PROPOSAL_WAITTIME), "30000"));
    }

    boolean channelExists(String chainName, String channelName) {
        // A channel counts as existing only when its peers key is present. An orderers or
        // eventhubs key alone does not count.
        return getPeerNames(chainName, channelName) != null;
    }
}
