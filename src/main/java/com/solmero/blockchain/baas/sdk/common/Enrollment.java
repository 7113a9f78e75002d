/*
 * Implements the Fabric SDK Enrollment by holding a signing key pair, an encoded public key string
 * and a signed PEM certificate. getKey returns only the private half of the pair.
 */
package com.solmero.blockchain.baas.sdk.common;

import java.security.KeyPair;
import java.security.PrivateKey;

public class Enrollment implements org.hyperledger.fabric.sdk.Enrollment{

    private KeyPair key;
    private String cert;
    private String publicKey;

    public Enrollment(KeyPair signingKeyPair, String publicKey, String signedPem) {
        key = signingKeyPair;
        this.publicKey = publicKey;
        this.cert = signedPem;
    }

    @Override
    public PrivateKey getKey() {
        return key.getPrivate();
    }
    
    @Override
    public String getCert() {
        return cert;
    }

    public String getPublicKey() {
        return publicKey;
    }
    
}
