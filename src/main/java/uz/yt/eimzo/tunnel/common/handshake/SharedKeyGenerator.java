/*
 * Gives this side's certificate for a peer and derives the shared key from the peer's certificate
 * and key-exchange bytes.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import java.security.cert.X509Certificate;

import uz.yt.eimzo.tunnel.common.Context;

public interface SharedKeyGenerator {
    X509Certificate getCertificate(Context context, X509Certificate peerCertificate) throws Exception;

    byte[] generate(Context context, X509Certificate peerCertificate, byte[] keyExchange) throws Exception;
}
