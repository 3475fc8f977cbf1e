/*
 * Mutable holder for one hello's fields, filled one field at a time by STPV1.readParams or a
 * params provider and read by writeParams. Any field may be null; the wire format carries null as
 * length -1.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.security.cert.X509Certificate;

/**
 * What one side says in its STPV1 hello.
 */
public class STPV1Params {
    private X509Certificate certificate;
    /**
     * STPV1.generateIV makes 16 bytes for this.
     */
    private byte[] IV;
    private byte[] keyExchange;
    private String cipherEngine;
    private String mode;
    /**
     * Kept as raw bytes; an ExtraParamParser turns them into a typed value.
     */
    private byte[] extraParams;

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public byte[] getIV() {
        return IV;
    }

    public void setIV(byte[] IV) {
        this.IV = IV;
    }

    public byte[] getKeyExchange() {
        return keyExchange;
    }

    public void setKeyExchange(byte[] keyExchange) {
        this.keyExchange = keyExchange;
    }

    public String getCipherEngine() {
        return cipherEngine;
    }

    public void setCipherEngine(String cipherEngine) {
        this.cipherEngine = cipherEngine;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public byte[] getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(byte[] extraParams) {
        this.extraParams = extraParams;
    }
}
