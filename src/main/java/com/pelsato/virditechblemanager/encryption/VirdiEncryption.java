/*
 * Exposes native key and cipher operations, all implemented in the PelsatoEncryption library.
 */
package com.pelsato.virditechblemanager.encryption;

public class VirdiEncryption {

    static {
        // Runs once at class initialization; if the library is missing this throws and the class
        // is unusable.
        System.loadLibrary("PelsatoEncryption");
    }

    public native VirdiEccData getVirdiEccData();

    public native byte[] getECCPublickey();

    public native byte[] getECCPrivatekey();

    public native byte[] getSha1Key(byte[] utf8);

    public native byte[] getECCSecretKey(byte[] pub, byte[] pri);

    public native byte[] getAesDescyptionData(byte[] ecckey, byte[] encryptData);

    public native byte[] getAesEencyptionData(byte[] ecckey, byte[] vec, byte[] data);
}
