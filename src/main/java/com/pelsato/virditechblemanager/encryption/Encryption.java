/*
 * Encrypts data with AES in one static call, returning null rather than throwing on any failure.
 */
package com.pelsato.virditechblemanager.encryption;

import com.pelsato.virditechblemanager.Trace;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    public static byte[] makeAES256(byte[] key, byte[] data) {
        Trace.d("makeAES256");
        try {
            final int keyBytes = 32; // 32 * 8 = 256 bits
            byte[] aes256Key = new byte[keyBytes];
            for (int ii = 0; ii < keyBytes; ++ii) {
                aes256Key[ii] = 0x0;
            }
            // A 16-byte key becomes 16 key bytes plus 16 zeros; a key over 32 bytes throws here
            // and yields null.
            System.arraycopy(key, 0, aes256Key, 0, key.length);
            SecretKeySpec aesKey = new SecretKeySpec(aes256Key, "AES");
            // ECB takes no IV; the terminal decrypts AES/ECB/PKCS5Padding with the same key.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers must check for null.
        return null;
    }
}
