/*
 * Holds one AES key and a pair of ciphers built from it, one for each direction. Callers set the
 * key, call prepare, then transform single 16-byte blocks. Checked provider exceptions are
 * rethrown as IllegalStateException.
 */
package dorsalia.kim.rotationcontrol;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on one 16-byte block at a time (ECB, no padding). Only the first keyBits / 8 bytes of the
 * key are used.
 */
class CipherEngine {

    private final int keyBytes;
    private byte[] key;
    private Cipher encryptor, decryptor;

    CipherEngine(int keyBits) {
        // Bits to bytes: 128 gives 16 and 256 gives 32.
        keyBytes = keyBits / 8;
    }

    void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * setKey must come first, and the key must hold at least keyBytes bytes for SecretKeySpec to
     * accept it. Calling prepare again after a new key replaces both ciphers. Using either block
     * method before prepare fails on a null cipher.
     */
    void prepare() throws InvalidKeyException {
        SecretKeySpec spec = new SecretKeySpec(key, 0, keyBytes, "AES");
        encryptor = newCipher();
        encryptor.init(Cipher.ENCRYPT_MODE, spec);
        decryptor = newCipher();
        decryptor.init(Cipher.DECRYPT_MODE, spec);
    }

    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        runBlock(encryptor, in, inOff, out, outOff);
    }

    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        runBlock(decryptor, in, inOff, out, outOff);
    }

    private static Cipher newCipher() {
        try {
            return Cipher.getInstance("AES/ECB/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runBlock(Cipher cipher, byte[] in, int inOff, byte[] out, int outOff) {
        try {
            // Exactly 16 bytes are read from inOff and written from outOff. With no padding,
            // doFinal leaves the cipher in its initialised state, so the same instance serves the
            // next block.
            cipher.doFinal(in, inOff, 16, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
