/*
 * Checks that a missing file and a YAML file whose top level is a list both make AppClient throw
 * ConfigurationException, and that Config.getConfig then throws as well.
 */
package com.solmero.blockchain.baas.sdk.common;

import static org.junit.Assert.assertThrows;

import com.solmero.blockchain.baas.sdk.AppClient;
import com.solmero.blockchain.baas.sdk.exception.ConfigurationException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Only files that fail to load: a good one would stay loaded for this JVM.
 */
public class ConfigTest {

    @Test
    public void filesThatCannotBeLoadedGiveConfigurationException() throws Exception {
        assertThrows(ConfigurationException.class, () -> new AppClient("no/such/network.yaml"));

        File list = File.createTempFile("network", ".yaml");
        list.deleteOnExit();
        // A top-level sequence parses as YAML but has no named sections to read a configuration
        // from.
        Files.write(list.toPath(), "- peers\n- orderers\n".getBytes());
        assertThrows(ConfigurationException.class, () -> new AppClient(list.getPath()));
        // After only failed loads, getConfig must throw too.
        assertThrows(ConfigurationException.class, Config::getConfig);
    }
}
