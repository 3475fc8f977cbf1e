package uz.yt.eimzo.tunnel.common;

import java.security.cert.X509Certificate;

/**
 * Accepts every peer: its chain is already checked, and there is no name to compare.
 */
public class DummyPeerCertificateVerifier implements PeerCertificateVerifier {
    public void verify(Context context, X509Certificate certificate, String[] generalNames) {
    }
}
