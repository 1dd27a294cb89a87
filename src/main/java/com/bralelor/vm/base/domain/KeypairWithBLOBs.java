/*
 * Extends Keypair with the public and private key text, keeping those two large strings out of the
 * base type used for plain listings.
 */
package com.bralelor.vm.base.domain;

public class KeypairWithBLOBs extends Keypair {
    private String publicKey;
    private String privateKey;

    private static final long serialVersionUID = 1L;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
