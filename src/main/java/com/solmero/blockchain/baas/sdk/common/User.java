/*
 * Implements the Fabric SDK user with a name, MSP ID, affiliation and enrollment. One constructor
 * reads a PEM key pair and a certificate from disk and builds the enrollment at once. The other
 * takes a ready enrollment and leaves both paths null. isEnrolled reports whether an enrollment is
 * present. Account and roles start null and change only through their setters.
 */
package com.solmero.blockchain.baas.sdk.common;

import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Set;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.hyperledger.fabric.sdk.security.CryptoPrimitives;
import org.hyperledger.fabric.sdk.security.CryptoSuite;

public class User implements org.hyperledger.fabric.sdk.User,Serializable{
    private String name;
    private String MSPID;
    private String affiliation;
    private String certPath;
    private String keyStorePath;
    private String account;
    private Enrollment enrollment;
    private Set<String> roles;

    /**
     * The fields are assigned before loadKeyandCert because it reads keyStorePath and certPath. A
     * read failure propagates as IOException.
     */
    public User(String name, String mspid, String affiliation, String certPath, String keyStorePath) throws IOException {
        this.name = name;
        this.MSPID = mspid;
        this.affiliation = affiliation;
        this.certPath = certPath;
        this.keyStorePath = keyStorePath;
        loadKeyandCert();
    }
    
    /**
     * With this constructor getCertPath and getKeyStorePath return null.
     */
    public User(String name, String mspid, String affiliation, Enrollment enrollment){
        this.name = name;
        this.MSPID = mspid;
        this.affiliation = affiliation;
        this.enrollment = enrollment;
    }

    public boolean isEnrolled() {
        return (this.enrollment != null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMSPID() {
        return MSPID;
    }

    @Override
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String getAffiliation() {
        return this.affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    @Override
    public Enrollment getEnrollment() {
        return enrollment;
    }

    @Override
    public String toString() {
        // Prints identity fields only. Key material, enrollment and roles are left out.
        return "User{" +
                "name='" + name + '\'' +
                ", MSPID='" + MSPID + '\'' +
                ", account='" + account + '\'' +
                ", affiliation='" + affiliation + '\'' +
                '}';
    }
    
    /**
     * The key file must parse to a PEM key pair, because any other object type makes the cast
     * throw ClassCastException. The converter uses the provider registered under the name BC. The
     * public key is then encoded by the SDK crypto suite.
     */
    private void loadKeyandCert() throws IOException {  
        
        PEMKeyPair pemPair;
        // try-with-resources closes the reader even when parsing throws.
        try (PEMParser pem = new PEMParser(new FileReader(this.keyStorePath))) {
            pemPair = (PEMKeyPair) pem.readObject();
        }
        KeyPair keyPair = new JcaPEMKeyConverter().setProvider("BC").getKeyPair(pemPair);
        // new String(bytes) decodes the certificate with the platform default charset.
        String cert = new String(Files.readAllBytes(Paths.get(this.certPath)));
        
        // The cast requires that the SDK default crypto suite is a CryptoPrimitives.
        CryptoPrimitives cryptoPrimitives = (CryptoPrimitives) CryptoSuite.Factory.getCryptoSuite();
        this.enrollment = new Enrollment(keyPair, cryptoPrimitives.encodePublicKey(keyPair.getPublic()), cert);
    }
}
