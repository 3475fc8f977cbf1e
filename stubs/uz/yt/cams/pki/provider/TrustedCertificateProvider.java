/*
 * Stand-in for the maker's PKI provider library (uz.yt.cams.pki.provider), which no registry
 * serves: only what this project calls.
 */
package uz.yt.cams.pki.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The trusted root certificates: every certificate entry of a PKCS12 keystore.
 */
public class TrustedCertificateProvider {
    private final List<X509Certificate> trustedCertificates = new ArrayList<X509Certificate>();

    public TrustedCertificateProvider(String keyStorePath, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream is = new FileInputStream(keyStorePath);
        try {
            keyStore.load(is, password);
        } finally {
            is.close();
        }
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isCertificateEntry(alias)) {
                trustedCertificates.add((X509Certificate) keyStore.getCertificate(alias));
            }
        }
    }

    public List<X509Certificate> getTrustedCertificates() {
        return trustedCertificates;
    }
}
