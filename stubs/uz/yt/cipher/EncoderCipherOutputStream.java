/*
 * Stand-in for the maker's cipher library (uz.yt.cipher), which no registry serves: only what
 * this project calls, with the work handed on to BouncyCastle.
 */
package uz.yt.cipher;

import java.io.OutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.io.CipherOutputStream;

public class EncoderCipherOutputStream extends CipherOutputStream {
    public EncoderCipherOutputStream(OutputStream os, BufferedBlockCipher cipher) {
        super(os, cipher);
    }
}
