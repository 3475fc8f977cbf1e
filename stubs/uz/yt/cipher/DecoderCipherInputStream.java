/*
 * Stand-in for the maker's cipher library (uz.yt.cipher), which no registry serves: only what
 * this project calls, with the work handed on to BouncyCastle.
 */
package uz.yt.cipher;

import java.io.InputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.io.CipherInputStream;

public class DecoderCipherInputStream extends CipherInputStream {
    public DecoderCipherInputStream(InputStream is, BufferedBlockCipher cipher) {
        super(is, cipher);
    }
}
