package com.nordanix.meter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 stream encryption, done by the platform's ARCFOUR cipher.
 */
public class RC4 {

    private byte[] key;

    public void setKey(String key) {
        // setKey must run before encrypt, or the null key makes SecretKeySpec throw.
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    // writes the encryption of src[srcOffset..srcOffset+length) to out; a stream is written at its
    // end, so outOffset is not used
    public void encrypt(byte[] src, int srcOffset, OutputStream out, int outOffset, int length)
            throws IOException, GeneralSecurityException {
        // A new cipher on each call restarts the keystream with the same key, so no state carries
        // from one call to the next.
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        out.write(cipher.doFinal(src, srcOffset, length));
    }
}
