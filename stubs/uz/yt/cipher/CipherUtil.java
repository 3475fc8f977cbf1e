/*
 * Stand-in for the maker's cipher library (uz.yt.cipher), which no registry serves: only what
 * this project calls, with the work handed on to BouncyCastle.
 */
package uz.yt.cipher;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import uz.yt.cipher.dto.CipherInfo;

public class CipherUtil {
    /**
     * Only engine "AES" with mode "CFB" is known here, with 8-bit feedback so that each byte
     * passes at once; another name throws.
     */
    public static BufferedBlockCipher makeBlockCipher(CipherInfo cipherInfo, byte[] key, boolean forEncryption) {
        if (!"AES".equals(cipherInfo.getEngine()) || !"CFB".equals(cipherInfo.getStreamModeInfo().getMode())) {
            throw new IllegalArgumentException("unsupported cipher: " + cipherInfo.getEngine() + "/" + cipherInfo.getStreamModeInfo().getMode());
        }
        BufferedBlockCipher cipher = new DefaultBufferedBlockCipher(CFBBlockCipher.newInstance(AESEngine.newInstance(), 8));
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), cipherInfo.getStreamModeInfo().getIv()));
        return cipher;
    }
}
