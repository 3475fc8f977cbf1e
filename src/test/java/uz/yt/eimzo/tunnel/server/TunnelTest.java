/*
 * Starts the server once through Main from a properties file built from the fixture settings and
 * pointed at an echo upstream, then drives the handshake from the client side. The tests check
 * four outcomes: a tunnel to dstID 1 echoes two messages, dstID 7 is refused with the server's
 * text, the "stranger" identity gets end of stream before any server hello, and a first byte of 2
 * closes the connection. The last test calls STPV1Server.verify directly and shows that a bad
 * nonce hash throws without writing a reply. The static settings field is shared between the
 * startup and every test, each of which passes it to Fixture.connect.
 */
package uz.yt.eimzo.tunnel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.dto.Hello;
import uz.yt.eimzo.tunnel.common.exception.PhaseFaiException;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.server.protocol.STPV1Server;

/**
 * The server as Main starts it from a properties file, with the client stand-in.
 */
public class TunnelTest {
    private static Properties settings;

    @BeforeClass
    public static void startServer() throws Exception {
        settings = Fixture.settings(Fixture.startEcho(), false);
        // Main takes a file path, so the settings are stored to a temporary file that is deleted
        // when the JVM exits.
        final File file = File.createTempFile("server", ".properties");
        file.deleteOnExit();
        OutputStream os = new FileOutputStream(file);
        settings.store(os, null);
        os.close();
        Fixture.daemon(new Runnable() {
            public void run() {
                try {
                    Main.main(new String[]{file.getPath()});
                } catch (Exception e) {
                    // A failed start is only printed here, so it surfaces as the wait on the port
                    // below not succeeding.
                    e.printStackTrace();
                }
            }
        });
        // Tests must not connect before the server accepts, so startup waits on the port number
        // taken from the settings.
        Fixture.awaitListening(Integer.parseInt(settings.getProperty("port")));
    }

    @Test
    public void tunnelsToUpstream() throws Exception {
        Socket socket = Fixture.connect(settings);
        InputOutputStream tunnel = Fixture.tunnel(socket, "client", (byte) 1);
        Fixture.assertEchoes(tunnel, "first message\n");
        Fixture.assertEchoes(tunnel, "second message\n");
        socket.close();
    }

    @Test
    public void unknownDstIDIsRefusedWithServersText() throws Exception {
        Socket socket = Fixture.connect(settings);
        try {
            Fixture.tunnel(socket, "client", (byte) 7);
            fail("tunnel opened");
        } catch (IOException e) {
            // The client turns a non-zero finish code into an IOException whose message is the
            // server's text, so this compares the exact wording the server sends.
            assertEquals("IllegalArgumentException: Bad dstID", e.getMessage());
        }
        socket.close();
    }

    @Test(expected = EOFException.class)
    public void untrustedClientGetsNoServerHello() throws Exception {
        // The server sends no hello to this identity, so the client's readByte of the status byte
        // hits end of stream and DataInputStream throws EOFException.
        Fixture.tunnel(Fixture.connect(settings), "stranger", (byte) 1);
    }

    @Test
    public void unknownVersionIsClosed() throws Exception {
        Socket socket = Fixture.connect(settings);
        // The client opens with version byte 1; sending 2 makes the server close, and read then
        // returns -1.
        socket.getOutputStream().write(2);
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }

    @Test
    public void wrongNonceHashFailsAndWritesNothing() throws Exception {
        STPV1Server server = new STPV1Server(new BouncyCastleProvider(), new SecureRandom(),
                new TrustedCertificateProvider("stubs/keys/trusted.p12", Fixture.PASSWORD));
        STPV1Params clientParams = new STPV1Params();
        clientParams.setIV(server.generateIV());
        STPV1Params serverParams = new STPV1Params();
        serverParams.setIV(server.generateIV());
        byte[] nonce = server.generateNonce();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The input holds the nonce followed by its hash, in the order the client writes them
        // after the cipher streams are set up.
        received.write(nonce);
        // the hash of the nonce with the client's IV where the server's belongs
        received.write(server.verifyMessageHash(nonce, clientParams.getIV()));
        try {
            server.verify(null, new InputOutputStream(new ByteArrayInputStream(received.toByteArray()), sent),
                    new Agreement<STPV1Params>(new Hello<STPV1Params>(clientParams), new Hello<STPV1Params>(serverParams)));
            fail("verified");
        } catch (PhaseFaiException e) {
            // Nothing may be written on failure, so the byte count sent back stays at zero.
            assertEquals(0, sent.size());
        }
    }
}
