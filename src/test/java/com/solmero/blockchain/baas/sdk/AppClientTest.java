/*
 * Checks that getChain returns one cached Chain per name, and that chain2, for which the shared
 * example/network.yaml has no usable peer, fails with ConfigurationException carrying that exact
 * message.
 */
package com.solmero.blockchain.baas.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.solmero.blockchain.baas.sdk.common.Chain;
import com.solmero.blockchain.baas.sdk.exception.ConfigurationException;

import org.junit.Test;

public class AppClientTest {

    @Test
    public void getChainBuildsConfiguredChainsOnlyAndKeepsThem() throws Exception {
        AppClient client = new AppClient("example/network.yaml");

        Chain chain = client.getChain("chain1");
        assertEquals("chain1", chain.getName());
        // assertSame, not assertEquals: a second call must return the very same instance.
        assertSame(chain, client.getChain("chain1"));

        ConfigurationException e = assertThrows(ConfigurationException.class, () -> client.getChain("chain2"));
        assertEquals("No valid peer found in chain chain2", e.getMessage());
    }
}
