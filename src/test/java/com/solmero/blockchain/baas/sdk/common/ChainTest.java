/*
 * Starts a local network with the orderer on 7050, the event hub on 7053 and peers on 7051 and
 * 7056, builds chain1 and creates mychannel once for the whole class, then shuts the network down
 * after all tests. The tests share that network, so a channel one test creates stays for the
 * others, and JUnit runs them in no fixed order.
 */
package com.solmero.blockchain.baas.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.solmero.blockchain.baas.sdk.AppClient;
import com.solmero.blockchain.baas.sdk.exception.ConfigurationException;
import com.solmero.blockchain.baas.sdk.exception.fabric.FabricException;

import fabricstub.FabricNetwork;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Channel creation and opening, against the in-process network stand-in of example/network.yaml.
 */
public class ChainTest {
    private static FabricNetwork network;
    private static Chain chain;

    @BeforeClass
    public static void createMyChannel() throws Exception {
        network = FabricNetwork.start(7050, 7053, 7051, 7056);
        chain = new AppClient("example/network.yaml").getChain("chain1");
        chain.createChannel("mychannel");
    }

    @AfterClass
    public static void stop() {
        network.stop();
    }

    @Test
    public void createdChannelIsActiveAndOpensThroughAnotherChain() throws Exception {
        assertEquals("Active", chain.getChannel("mychannel").getStatus());

        // A new Chain built from its name alone, not through AppClient, must still see the
        // channel, so the test requires channel state to be read from the network rather than from
        // the first Chain object.
        Chain other = new Chain("chain1");
        assertTrue(other.channelExists("mychannel"));
        assertEquals("Active", other.getChannel("mychannel").getStatus());
        // The FabricNetwork stub's orderer answers BAD_REQUEST to a CONFIG_UPDATE for a channel it
        // already has.
        assertThrows(FabricException.class, () -> new Chain("chain1").createChannel("mychannel"));
    }

    @Test
    public void secondChannelThroughTheSameChain() throws Exception {
        // yourchannel is created only in this test, so its absence is checked first.
        assertFalse(new Chain("chain1").channelExists("yourchannel"));

        assertEquals("Active", chain.createChannel("yourchannel").getStatus());
        assertTrue(new Chain("chain1").channelExists("yourchannel"));
    }

    @Test
    public void userAffiliationIsReadFromItsOwnKey() throws Exception {
        // Reads the static Config that AppClient loaded during setup.
        assertEquals("org1.department1", Config.getConfig().getUserAffiliation("chain1"));
        assertEquals("Org1MSP", Config.getConfig().getUserMSPID("chain1"));
    }

    @Test
    public void channelMissingFromTheConfiguration() {
        // nochannel is not in the configuration, so all three calls must fail with
        // ConfigurationException rather than a Fabric error.
        assertThrows(ConfigurationException.class, () -> chain.createChannel("nochannel"));
        assertThrows(ConfigurationException.class, () -> chain.getChannel("nochannel"));
        assertThrows(ConfigurationException.class, () -> chain.channelExists("nochannel"));
    }
}
