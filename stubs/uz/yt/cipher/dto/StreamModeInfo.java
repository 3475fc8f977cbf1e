/*
 * Stand-in for the maker's cipher library (uz.yt.cipher), which no registry serves: only what
 * this project calls, with the work handed on to BouncyCastle.
 */
package uz.yt.cipher.dto;

public class StreamModeInfo {
    private final String mode;
    private final byte[] iv;

    public StreamModeInfo(String mode, byte[] iv) {
        this.mode = mode;
        this.iv = iv;
    }

    public String getMode() {
        return mode;
    }

    public byte[] getIv() {
        return iv;
    }
}
