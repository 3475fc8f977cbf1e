package uz.yt.eimzo.tunnel.common.handshake;

/**
 * Gives the handshake for a protocol version; an unknown version throws.
 */
public interface HandshakeFactory {
    Handshake get(int version, FinishMessageHandler finishMessageHandler) throws Exception;
}
