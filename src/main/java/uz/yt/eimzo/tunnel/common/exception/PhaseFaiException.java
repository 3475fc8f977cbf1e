package uz.yt.eimzo.tunnel.common.exception;

/**
 * A handshake phase failed with the given code.
 */
public class PhaseFaiException extends Exception {
    public PhaseFaiException(byte code) {
        super("phase failed with code " + code);
    }
}
