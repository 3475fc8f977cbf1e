package uz.yt.eimzo.tunnel.common;

import java.security.cert.X509Certificate;

/**
 * Checks the peer's certificate beyond its chain; throwing rejects the peer.
 */
public interface PeerCertificateVerifier {
    void verify(Context context, X509Certificate certificate, String[] generalNames) throws Exception;
}
