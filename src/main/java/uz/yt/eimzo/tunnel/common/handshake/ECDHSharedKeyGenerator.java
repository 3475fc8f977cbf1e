/*
 * Loads one side's private key and certificate once, at construction, and then serves every
 * handshake with them. getCertificate hands out that same certificate whatever peer is given.
 * generate runs an ECDH agreement against the peer certificate's public key and hashes the secret
 * together with keyExchange. Both sides reach the same bytes only if each uses the other's
 * certificate and the same keyExchange.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import uz.yt.eimzo.tunnel.common.Context;

/**
 * Holds one side's EC key and certificate from a PKCS12 keystore. The shared key is SHA-256 of the
 * EC Diffie-Hellman secret of the own private key and the peer's public key, followed by the
 * client's keyExchange.
 */
public class ECDHSharedKeyGenerator implements SharedKeyGenerator {
    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    public ECDHSharedKeyGenerator(String keyStorePath, char[] password, String alias) throws IOException, GeneralSecurityException {
        // The same password unlocks both the keystore file and the entry's key.
        this(load(keyStorePath, password), password, alias);
    }

    public ECDHSharedKeyGenerator(KeyStore keyStore, char[] password, String alias) throws GeneralSecurityException {
        // getKey gives null for an unknown alias, which the check below turns into an exception
        // naming the alias; a non-private key fails the cast with ClassCastException.
        privateKey = (PrivateKey) keyStore.getKey(alias, password);
        certificate = (X509Certificate) keyStore.getCertificate(alias);
        if (privateKey == null) {
            throw new GeneralSecurityException("no private key " + alias + " in the keystore");
        }
    }

    public static KeyStore load(String keyStorePath, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream is = new FileInputStream(keyStorePath);
        try {
            keyStore.load(is, password);
        } finally {
            // Closed in finally, so a failed load still releases the file.
            is.close();
        }
        return keyStore;
    }

    /**
     * Both arguments are ignored: every peer gets the same certificate.
     */
    public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
        return certificate;
    }

    public byte[] generate(Context context, X509Certificate peerCertificate, byte[] keyExchange) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        // true marks this as the last phase, since two-party ECDH has only one.
        agreement.doPhase(peerCertificate.getPublicKey(), true);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(agreement.generateSecret());
        // digest(keyExchange) adds keyExchange after the secret already fed in and then finishes,
        // giving SHA-256(secret followed by keyExchange), always 32 bytes.
        return sha256.digest(keyExchange);
    }
}
