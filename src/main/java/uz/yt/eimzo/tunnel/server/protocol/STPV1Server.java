/*
 * Server half of the STPV1 protocol, built on the STPV1 base whose readParams, writeParams, chain
 * verification, nonce, IV and digest helpers it calls. hello runs over raw streams: it reads the
 * client parameters, validates the client certificate chain, writes the server hello and returns
 * both hellos as an Agreement. verify then reads the client nonce and hash and answers with its
 * own, each nonce being hashed with the other side's IV. finish only hands control to the supplied
 * handler.
 */
package uz.yt.eimzo.tunnel.server.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.dto.Hello;
import uz.yt.eimzo.tunnel.common.exception.PhaseFaiException;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.HelloHandler;
import uz.yt.eimzo.tunnel.common.protocol.STPV1;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;

public class STPV1Server extends STPV1 {

    private static final Logger LOG = Logger.getLogger(STPV1Server.class.getName());

    public STPV1Server(Provider provider,
                       Random random,
                       TrustedCertificateProvider trustedCertificateProvider) throws KeyStoreException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateEncodingException, IOException, CertificateException {
        super(provider, random, trustedCertificateProvider);
    }

    public Agreement<STPV1Params> hello(Context context, InputOutputStream ios, HelloHandler<STPV1Params> handler) throws Exception {

        DataInputStream dis = new DataInputStream(ios.getInputStream());
        DataOutputStream dos = new DataOutputStream(ios.getOutputStream());

        LOG.log(Level.FINE, "Read client hello");
        STPV1Params clientParams = readParams(dis);

        X509Certificate clientCertificate = clientParams.getCertificate();
        LOG.log(Level.FINE, "client certificate: {0} - {1}", new Object[]{clientCertificate.getSerialNumber().toString(16), clientCertificate.getSubjectDN().getName()});

        List<X509Certificate> chain = new LinkedList<X509Certificate>();
        // The chain is checked with no extra intermediates and the current time; the chain list is
        // not read afterwards.
        X509Certificate trusted = verifyCertificateChainReturnTrust(clientCertificate,
            new ArrayList<X509Certificate>(),
            new Date(),
            chain);

        LOG.log(Level.FINE, "Client certificate verified with root: {0} - {1}", new Object[]{trusted.getSerialNumber().toString(16), trusted.getSubjectDN().getName()});

        // The handler sees a fresh Hello wrapping the client's params and returns the server's; a
        // separate wrapper around the same params goes into the Agreement below.
        Hello<STPV1Params> serverHello = handler.handle(context, new Hello<STPV1Params>(clientParams));
        // If the handler leaves no IV, one is generated, so the server hello written below, and
        // later cipher setup, always carries an IV.
        if (serverHello.getParams().getIV() == null)
            serverHello.getParams().setIV(generateIV());
        //server hello
        dos.writeByte(0);
        // A single zero byte precedes the server parameters; flush pushes both out before the
        // client is expected to answer.
        writeParams(dos, serverHello.getParams());
        dos.flush();
        LOG.log(Level.FINE, "Sent hello");

        return new Agreement<STPV1Params>(new Hello<STPV1Params>(clientParams), serverHello);
    }

    public void verify(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement) throws IOException, PhaseFaiException {
        //read client nonce and hash, write server nonce and hash
        DataOutputStream dos = new DataOutputStream(ios.getOutputStream());
        DataInputStream dis = new DataInputStream(ios.getInputStream());

        // Client message layout: 32 nonce bytes, then a hash as long as the digest size, both read
        // fully, so a short stream ends in EOFException.
        byte[] clientNonce = new byte[32];
        dis.readFully(clientNonce);
        byte[] clientNonceServerIVHash = new byte[digest.getDigestSize()];

        dis.readFully(clientNonceServerIVHash);
        LOG.log(Level.FINE, "Received client nonce-hash: {0}-{1}", new Object[]{Hex.toHexString(clientNonce), Hex.toHexString(clientNonceServerIVHash)});

        // The expected hash binds the client's nonce to the server's IV; a mismatch fails the
        // phase with code -127.
        byte[] clientNonceServerIVHashVerify = verifyMessageHash(clientNonce, agreement.getServerHello().getParams().getIV());

        LOG.log(Level.FINE, "verify clientNonceServerIVHashVerify and clientNonceServerIVHash: {0}-{1}", new Object[]{Hex.toHexString(clientNonceServerIVHashVerify), Hex.toHexString(clientNonceServerIVHash)});

        if (!Arrays.areEqual(clientNonceServerIVHashVerify, clientNonceServerIVHash))
            throw new PhaseFaiException((byte) -127);

        //write serverNonce and hash(serverNonce,clientIV)
        byte[] serverNonce = generateNonce();
        // The reply mirrors the check: a fresh server nonce hashed with the client's IV, sent
        // after a single 0x80 byte.
        byte[] hash = verifyMessageHash(serverNonce, agreement.getClientHello().getParams().getIV());
        dos.write(0x80);
        dos.write(serverNonce);
        dos.write(hash);
        dos.flush();
        LOG.log(Level.FINE, "Sent server nonce-hash: {0}-{1}", new Object[]{Hex.toHexString(serverNonce), Hex.toHexString(hash)});
    }

    /**
     * Any action for application example authenticating user, etc. permitting via security api
     */
    public void finish(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement, FinishMessageHandler finishMessageHandler) throws Exception {
        // All application-level action is delegated here; exceptions from the handler propagate to
        // the caller.
        finishMessageHandler.handle(context, ios, agreement);
    }

}
