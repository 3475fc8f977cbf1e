/*
 * Holds the server-wide pieces: crypto provider, random source, trusted certificates, params
 * provider, key generator and peer verifier. Each get call hands them to a new
 * STPV1ServerHandshake together with that call's finish message handler. Only the finish handler
 * differs from one handshake to the next; all the other pieces are the same instances for every
 * handshake the factory creates.
 */
package uz.yt.eimzo.tunnel.server;

import java.security.Provider;
import java.util.Random;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.Handshake;
import uz.yt.eimzo.tunnel.common.handshake.HandshakeFactory;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.server.handshake.STPV1ServerHandshake;

public class ServerHandshakeFactory implements HandshakeFactory {
    private final Provider provider;
    private final Random random;
    private final TrustedCertificateProvider trustedCertificateProvider;
    /**
     * Chooses the server's hello params from the client's; Main passes a ServerParamsProvider.
     */
    private final STVP1ParamsProvider paramsProvider;
    private final SharedKeyGenerator sharedKeyGenerator;
    private final PeerCertificateVerifier peerCertificateVerifier;

    public ServerHandshakeFactory(Provider provider, Random random, TrustedCertificateProvider trustedCertificateProvider,
                                  STVP1ParamsProvider paramsProvider, SharedKeyGenerator sharedKeyGenerator,
                                  PeerCertificateVerifier peerCertificateVerifier) {
        this.provider = provider;
        this.random = random;
        this.trustedCertificateProvider = trustedCertificateProvider;
        this.paramsProvider = paramsProvider;
        this.sharedKeyGenerator = sharedKeyGenerator;
        this.peerCertificateVerifier = peerCertificateVerifier;
    }

    /**
     * Version 1 is STPV1; any other version throws.
     */
    public Handshake get(int version, FinishMessageHandler finishMessageHandler) throws Exception {
        // Version 0 or 2, for example, ends here with IllegalArgumentException, which falls under
        // the Exception that get declares.
        if (version != 1) {
            throw new IllegalArgumentException("unsupported protocol version " + version);
        }
        // A new handshake object on every call, built from the same six collaborators each time.
        return new STPV1ServerHandshake(provider, random, trustedCertificateProvider, paramsProvider,
                sharedKeyGenerator, finishMessageHandler, peerCertificateVerifier);
    }
}
