/*
 * Gathers the STPV1 pieces that both handshake sides use. Hellos travel as length-prefixed fields
 * through readParams and writeParams, which must keep the same field order. IVs and nonces come
 * from the injected Random, verifyMessageHash gives the SHA-256 value each side checks, and peer
 * certificates are chained with the PKIX builder to trust anchors built once from the trusted
 * certificate provider. One SHA256Digest instance is reused across hash calls.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;

/**
 * The steps that both sides of STPV1 share: the hello's wire format, nonces, IVs, the message
 * hash and the certificate chain check.
 */
public class STPV1 {
    /**
     * Reused by every verifyMessageHash call, which resets it first so leftovers from an earlier
     * call cannot leak into the hash.
     */
    protected final Digest digest = new SHA256Digest();
    /**
     * Used here to parse certificates in readParams; CertPathBuilder and CertStore are fetched
     * without it.
     */
    protected final Provider provider;
    protected final Random random;
    /**
     * Filled once in the constructor and read by every chain check.
     */
    private final Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

    public STPV1(Provider provider, Random random, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.random = random;
        for (X509Certificate certificate : trustedCertificateProvider.getTrustedCertificates()) {
            // null means no name constraints on the anchor.
            trustAnchors.add(new TrustAnchor(certificate, null));
        }
    }

    /**
     * Certificate (DER), IV, keyExchange, engine, mode and extraParams, in that order, each with
     * an int length before it, -1 for null.
     */
    public STPV1Params readParams(DataInputStream dis) throws IOException, CertificateException {
        // Fields are read in exactly the order writeParams writes them; reading one out of order
        // misaligns every length after it.
        STPV1Params params = new STPV1Params();
        byte[] certificate = readBytes(dis);
        if (certificate != null) {
            // A null field leaves the certificate unset; otherwise the DER bytes are parsed with
            // the configured provider and bad bytes throw CertificateException.
            params.setCertificate((X509Certificate) CertificateFactory.getInstance("X.509", provider)
                    .generateCertificate(new ByteArrayInputStream(certificate)));
        }
        params.setIV(readBytes(dis));
        params.setKeyExchange(readBytes(dis));
        params.setCipherEngine(readString(dis));
        params.setMode(readString(dis));
        params.setExtraParams(readBytes(dis));
        return params;
    }

    public void writeParams(DataOutputStream dos, STPV1Params params) throws IOException, CertificateException {
        // A null field goes out as length -1 so the reader gets null back, not an empty value: a
        // 16-byte IV is written as 00 00 00 10 and then the 16 bytes, while a null mode is written
        // as FF FF FF FF.
        writeBytes(dos, params.getCertificate() == null ? null : params.getCertificate().getEncoded());
        writeBytes(dos, params.getIV());
        writeBytes(dos, params.getKeyExchange());
        writeBytes(dos, params.getCipherEngine() == null ? null : params.getCipherEngine().getBytes(StandardCharsets.UTF_8));
        writeBytes(dos, params.getMode() == null ? null : params.getMode().getBytes(StandardCharsets.UTF_8));
        writeBytes(dos, params.getExtraParams());
    }

    private static byte[] readBytes(DataInputStream dis) throws IOException {
        // Big-endian int, as DataOutputStream writes it; -1 stands for null and 0 for an empty
        // array.
        int length = dis.readInt();
        if (length == -1) {
            return null;
        }
        byte[] bytes = new byte[length];
        // readFully blocks until every byte arrives and throws EOFException if the stream ends
        // first.
        dis.readFully(bytes);
        return bytes;
    }

    private static String readString(DataInputStream dis) throws IOException {
        byte[] bytes = readBytes(dis);
        // Decoded as UTF-8, matching the encoding writeParams uses.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeBytes(DataOutputStream dos, byte[] bytes) throws IOException {
        if (bytes == null) {
            dos.writeInt(-1);
        } else {
            dos.writeInt(bytes.length);
            dos.write(bytes);
        }
    }

    public byte[] generateIV() {
        // Always 16 bytes from the injected Random; Main passes a SecureRandom.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    public byte[] generateNonce() {
        // 32 bytes, the same size as a SHA-256 result.
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        return nonce;
    }

    /**
     * The digest of nonce followed by iv.
     */
    public byte[] verifyMessageHash(byte[] nonce, byte[] iv) {
        // 32 bytes for SHA-256.
        byte[] hash = new byte[digest.getDigestSize()];
        // Reset first so the result depends only on this call's inputs.
        digest.reset();
        digest.update(nonce, 0, nonce.length);
        // With a 32-byte nonce and a 16-byte IV, 48 bytes are hashed into 32; a null argument
        // throws NullPointerException.
        digest.update(iv, 0, iv.length);
        digest.doFinal(hash, 0);
        return hash;
    }

    /**
     * Builds a path from target through extraCertificates to a trusted root, valid at the given
     * date and without revocation checking. Fills chainOut with the path and returns the root; a
     * target that reaches no trusted root throws.
     */
    public X509Certificate verifyCertificateChainReturnTrust(X509Certificate target, List<X509Certificate> extraCertificates,
                                                             Date at, List<X509Certificate> chainOut) throws Exception {
        X509CertSelector selector = new X509CertSelector();
        // The selector pins the end of the path to exactly this certificate.
        selector.setCertificate(target);
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustAnchors, selector);
        // Validity is checked at the given date, not the current time.
        parameters.setDate(at);
        parameters.setRevocationEnabled(false);
        // A copy, so adding target does not change the caller's list.
        List<X509Certificate> certificates = new ArrayList<X509Certificate>(extraCertificates);
        certificates.add(target);
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates)));
        // Throws CertPathBuilderException when no path reaches a trust anchor.
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
        for (Certificate certificate : result.getCertPath().getCertificates()) {
            // The built path starts at target and leaves out the anchor itself, which is returned
            // instead.
            chainOut.add((X509Certificate) certificate);
        }
        return result.getTrustAnchor().getTrustedCert();
    }

    /**
     * The value of each alternative name as a string; an empty array for null.
     */
    public String[] fetchGeneralNames(Collection<List<?>> generalNames) {
        if (generalNames == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<String>();
        for (List<?> name : generalNames) {
            // Each entry is a type and a value; index 1 holds the value, a String for most types
            // and a byte array for some others, which String.valueOf renders as default object
            // text.
            names.add(String.valueOf(name.get(1)));
        }
        return names.toArray(new String[0]);
    }
}
