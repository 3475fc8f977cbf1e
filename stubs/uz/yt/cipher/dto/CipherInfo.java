/*
 * Stand-in for the maker's cipher library (uz.yt.cipher), which no registry serves: only what
 * this project calls, with the work handed on to BouncyCastle.
 */
package uz.yt.cipher.dto;

public class CipherInfo {
    private final String engine;
    private final StreamModeInfo streamModeInfo;

    public CipherInfo(String engine, StreamModeInfo streamModeInfo) {
        this.engine = engine;
        this.streamModeInfo = streamModeInfo;
    }

    public String getEngine() {
        return engine;
    }

    public StreamModeInfo getStreamModeInfo() {
        return streamModeInfo;
    }
}
