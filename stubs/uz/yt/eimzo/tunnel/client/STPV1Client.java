/*
 * Stand-in for the tunnel's client program, which is not in this repository: just enough of the
 * client side of STPV1 to open a tunnel through this server.
 */
package uz.yt.eimzo.tunnel.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DecoderCipherInputStream;
import uz.yt.cipher.EncoderCipherOutputStream;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.eimzo.tunnel.common.IOUtil;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.exception.PhaseFaiException;
import uz.yt.eimzo.tunnel.common.handshake.ECDHSharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;

public class STPV1Client extends STPV1 {
    private final SharedKeyGenerator sharedKeyGenerator;

    public STPV1Client(Random random, TrustedCertificateProvider trustedCertificateProvider, SharedKeyGenerator sharedKeyGenerator) {
        super(new BouncyCastleProvider(), random, trustedCertificateProvider);
        this.sharedKeyGenerator = sharedKeyGenerator;
    }

    /**
     * Runs the client side of STPV1 on an open connection and returns the tunnel's streams. A
     * refusal in the finish step throws an IOException with the server's text.
     */
    public InputOutputStream handshake(InputOutputStream ios, byte dstID) throws Exception {
        DataOutputStream dos = new DataOutputStream(ios.getOutputStream());
        DataInputStream dis = new DataInputStream(ios.getInputStream());
        dos.writeByte(1);

        STPV1Params own = new STPV1Params();
        own.setCertificate(sharedKeyGenerator.getCertificate(null, null));
        own.setIV(generateIV());
        byte[] keyExchange = new byte[32];
        random.nextBytes(keyExchange);
        own.setKeyExchange(keyExchange);
        own.setCipherEngine("AES");
        own.setMode("CFB");
        own.setExtraParams(new byte[]{dstID});
        writeParams(dos, own);
        dos.flush();

        byte status = dis.readByte();
        if (status != 0) {
            throw new IOException("server hello status " + status);
        }
        STPV1Params server = readParams(dis);
        verifyCertificateChainReturnTrust(server.getCertificate(), new ArrayList<X509Certificate>(), new Date(),
                new LinkedList<X509Certificate>());

        byte[] key = sharedKeyGenerator.generate(null, server.getCertificate(), keyExchange);
        EncoderCipherOutputStream cos = new EncoderCipherOutputStream(ios.getOutputStream(), CipherUtil.makeBlockCipher(
                new CipherInfo(own.getCipherEngine(), new StreamModeInfo(own.getMode(), own.getIV())), key, true));
        DecoderCipherInputStream cis = new DecoderCipherInputStream(ios.getInputStream(), CipherUtil.makeBlockCipher(
                new CipherInfo(server.getCipherEngine(), new StreamModeInfo(server.getMode(), server.getIV())), key, false));
        DataOutputStream cdos = new DataOutputStream(cos);
        DataInputStream cdis = new DataInputStream(cis);

        byte[] nonce = generateNonce();
        cdos.write(nonce);
        cdos.write(verifyMessageHash(nonce, server.getIV()));
        cdos.flush();

        if (cdis.readUnsignedByte() != 0x80) {
            throw new PhaseFaiException((byte) -128);
        }
        byte[] serverNonce = new byte[32];
        cdis.readFully(serverNonce);
        byte[] hash = new byte[digest.getDigestSize()];
        cdis.readFully(hash);
        if (!Arrays.areEqual(hash, verifyMessageHash(serverNonce, own.getIV()))) {
            throw new PhaseFaiException((byte) -127);
        }

        FinishMessageHandler.Message m = FinishMessageHandler.read(cis);
        if (m.getCode() != 0) {
            throw new IOException(m.getMessage());
        }
        FinishMessageHandler.write(cos, (byte) 0);
        return new InputOutputStream(cis, cos);
    }

    /**
     * host port dstID keystore password trusted-roots: relays standard input to the tunnel and the
     * tunnel to standard output until either ends. The password opens both keystores.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: STPV1Client host port dstID keystore password trusted-roots");
            System.exit(2);
        }
        char[] password = args[4].toCharArray();
        KeyStore keyStore = ECDHSharedKeyGenerator.load(args[3], password);
        String alias = null;
        for (String name : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(name)) {
                alias = name;
            }
        }
        STPV1Client client = new STPV1Client(new SecureRandom(), new TrustedCertificateProvider(args[5], password),
                new ECDHSharedKeyGenerator(keyStore, password, alias));

        final Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        InputOutputStream tunnel;
        try {
            tunnel = client.handshake(new InputOutputStream(socket.getInputStream(), socket.getOutputStream()),
                    Byte.parseByte(args[2]));
        } catch (IOException e) {
            System.err.println(e.getMessage() == null ? e.toString() : e.getMessage());
            System.exit(1);
            return;
        }
        Runnable onClose = new Runnable() {
            public void run() {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        };
        Object lock = new Object();
        List<Throwable> exceptions = new LinkedList<Throwable>();
        IOUtil.copyInputToOutput(System.in, tunnel.getOutputStream(), "stdin->tunnel", onClose, lock, exceptions).start();
        Thread toStdout = IOUtil.copyInputToOutput(tunnel.getInputStream(), System.out, "tunnel->stdout", onClose, lock, exceptions);
        toStdout.start();
        toStdout.join();
        System.exit(0);
    }
}
