/*
 * Runs the server side of the STPV1 handshake and returns the encrypted stream pair the session
 * then uses. make calls STPV1Server.hello over the raw streams, with an inline HelloHandler
 * choosing the server parameters. It then checks the client certificate, derives a shared key and
 * builds cipher streams over the raw ones. The nonce-hash check (verify) and finish run over those
 * cipher streams, so the order is fixed: the key must exist before verify, and verify must pass
 * before finish. The interceptor, a DummyInputOutputStreamInterceptor unless one is supplied,
 * wraps the cipher pair first.
 */
package uz.yt.eimzo.tunnel.server.handshake;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.crypto.BufferedBlockCipher;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DecoderCipherInputStream;
import uz.yt.cipher.EncoderCipherOutputStream;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.DummyInputOutputStreamInterceptor;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.InputOutputStreamInterceptor;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.dto.Hello;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.Handshake;
import uz.yt.eimzo.tunnel.common.handshake.HelloHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.server.protocol.STPV1Server;

public class STPV1ServerHandshake implements Handshake {

    private static final Logger LOG = Logger.getLogger(STPV1ServerHandshake.class.getName());

    private final STVP1ParamsProvider paramsProvider;
    private final STPV1Server stpv1;
    private final SharedKeyGenerator sharedKeyGenerator;
    private final FinishMessageHandler finishMessageHandler;
    private final PeerCertificateVerifier peerCertificateVerifier;
    /**
     * Wraps the cipher stream pair; whatever it returns is what verify, finish and the caller all
     * use.
     */
    private final InputOutputStreamInterceptor inputOutputStreamInterceptor;

    public STPV1ServerHandshake(Provider provider,
                                Random random,
                                TrustedCertificateProvider trustedCertificateProvider,
                                STVP1ParamsProvider paramsProvider,
                                SharedKeyGenerator sharedKeyGenerator,
                                FinishMessageHandler finishMessageHandler,
                                PeerCertificateVerifier peerCertificateVerifier,
                                InputOutputStreamInterceptor inputOutputStreamInterceptor) throws KeyStoreException, NoSuchAlgorithmException,
        InvalidAlgorithmParameterException, IOException, CertificateException {
        // Built here rather than injected, so each handshake instance owns a protocol helper with
        // the given provider, random source and trusted certificate provider.
        stpv1 = new STPV1Server(provider, random, trustedCertificateProvider);
        this.sharedKeyGenerator = sharedKeyGenerator;
        this.finishMessageHandler = finishMessageHandler;
        this.peerCertificateVerifier = peerCertificateVerifier;
        this.paramsProvider = paramsProvider;
        this.inputOutputStreamInterceptor = inputOutputStreamInterceptor;
    }

    public STPV1ServerHandshake(Provider provider,
                                Random random,
                                TrustedCertificateProvider trustedCertificateProvider,
                                STVP1ParamsProvider paramsProvider,
                                SharedKeyGenerator sharedKeyGenerator,
                                FinishMessageHandler finishMessageHandler,
                                PeerCertificateVerifier peerCertificateVerifier) throws KeyStoreException, NoSuchAlgorithmException,
        InvalidAlgorithmParameterException, IOException, CertificateException {
        // Convenience constructor that supplies a DummyInputOutputStreamInterceptor as the
        // interceptor.
        this(provider, random, trustedCertificateProvider, paramsProvider, sharedKeyGenerator, finishMessageHandler, peerCertificateVerifier, new DummyInputOutputStreamInterceptor());
    }


    /**
     * Any exception from hello, the verifier, key generation, verify or finish propagates
     * unchanged, and no stream pair is returned.
     */
    @Override
    public InputOutputStream make(Context context, final InputOutputStream ios) throws Exception {
        //Client Hello, Server Hello
        Agreement<STPV1Params> agreement = stpv1.hello(context, ios, new HelloHandler<STPV1Params>() {
            @Override
            public Hello<STPV1Params> handle(Context context, Hello<STPV1Params> peerHello) throws Exception {

                // Server parameters are chosen from the client's offer; if the provider leaves the
                // certificate unset, the key generator supplies one, given the client certificate.
                STPV1Params params = paramsProvider.get(context, peerHello.getParams());
                if (params.getCertificate() == null)
                    params.setCertificate(sharedKeyGenerator.getCertificate(context, peerHello.getParams().getCertificate()));
                // Expects a non-null certificate by this point, from either the provider or the
                // fallback above.
                LOG.log(Level.FINE, "Server certificate: {0} - {1}", new Object[]{params.getCertificate().getSerialNumber().toString(16), params.getCertificate().getSubjectDN().getName()});
                return new Hello<STPV1Params>(params);
            }
        });

        // The client hello params carry the certificate read from the wire; hello already ran a
        // chain check, and the injected verifier below checks it again together with its subject
        // alternative names.
        X509Certificate clientCertificate = agreement.getClientHello().getParams().getCertificate();
        LOG.log(Level.FINE, "Client certificate: {0} - {1}", new Object[]{clientCertificate.getSerialNumber().toString(16), clientCertificate.getSubjectDN().getName()});

        String[] generalNames = stpv1.fetchGeneralNames(clientCertificate.getSubjectAlternativeNames());

        //verify peer certificate
        peerCertificateVerifier.verify(context, clientCertificate, generalNames);

        //generate shared key
        byte[] key = sharedKeyGenerator.generate(context,
            clientCertificate,
            agreement.getClientHello().getParams().getKeyExchange());

        //decrypt
        BufferedBlockCipher bbcdec = CipherUtil.makeBlockCipher(
            new CipherInfo(agreement.getClientHello().getParams().getCipherEngine(),
                new StreamModeInfo(agreement.getClientHello().getParams().getMode(), agreement.getClientHello().getParams().getIV())), key, false);

        //encrypt
        BufferedBlockCipher bbcenc = CipherUtil.makeBlockCipher(
            new CipherInfo(agreement.getServerHello().getParams().getCipherEngine(),
                new StreamModeInfo(agreement.getServerHello().getParams().getMode(), agreement.getServerHello().getParams().getIV())), key, true);

        // One key serves both directions, which differ only by parameters: encryption uses the
        // server hello's engine, mode and IV, decryption the client hello's, so each side's IV
        // governs the data that side sends.
        EncoderCipherOutputStream cos = new EncoderCipherOutputStream(ios.getOutputStream(), bbcenc);
        DecoderCipherInputStream cis = new DecoderCipherInputStream(ios.getInputStream(), bbcdec);

        // Everything from here on, including the nonce exchange, travels through the cipher
        // streams, so verify sees decrypted bytes and a key or IV mismatch shows up there as a
        // hash mismatch.
        final InputOutputStream cios = inputOutputStreamInterceptor.intercept(new InputOutputStream(cis, cos));

        //Verify presharedkeys
        stpv1.verify(context, cios, agreement);

        //Finish
        stpv1.finish(context, cios, agreement, finishMessageHandler);

        // The raw streams stay wrapped inside; callers must use this returned pair, not the
        // original ios, for session data.
        return cios;
    }

}
