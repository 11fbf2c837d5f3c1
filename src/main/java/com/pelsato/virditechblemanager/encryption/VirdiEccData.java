/*
 * Holds a public and private key byte array pair; the constructor and setters store the given
 * arrays directly and the getters return them, so changes through any reference are shared.
 */
package com.pelsato.virditechblemanager.encryption;

public class VirdiEccData {
    byte[] mPublickey;
    byte[] mPrivatekey;

    public VirdiEccData(byte[] publickey, byte[] privatekey) {
        this.mPublickey = publickey;
        this.mPrivatekey = privatekey;
    }

    public byte[] getPublickey() {
        return mPublickey;
    }

    public void setPublickey(byte[] publickey) {
        this.mPublickey = publickey;
    }

    public byte[] getPrivatekey() {
        return mPrivatekey;
    }

    public void setPrivatekey(byte[] privatekey) {
        this.mPrivatekey = privatekey;
    }
}
