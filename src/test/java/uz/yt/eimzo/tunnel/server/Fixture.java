/*
 * Helpers that stand up what a server test needs on loopback: settings derived from the shipped
 * server.properties, an echo server as upstream, a client handshake using demo keystores under
 * stubs/keys, and a check that bytes sent through a tunnel come back unchanged. A test calls
 * startEcho before settings, because settings needs the echo port. It then starts the server on a
 * daemon thread, waits with awaitListening, and uses connect, tunnel and assertEchoes. Daemon
 * threads let the JVM exit without stopping these servers.
 */
package uz.yt.eimzo.tunnel.server;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.tunnel.client.STPV1Client;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.handshake.ECDHSharedKeyGenerator;

/**
 * The shipped settings and demo keys, an echo upstream and the client stand-in, on loopback.
 */
class Fixture {
    /**
     * Password for every demo keystore and the keys inside it.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * server.properties with a free port, upstream 1 on the given port, and the PROXY setting.
     */
    static Properties settings(int upstreamPort, boolean proxy) throws IOException {
        Properties settings = new Properties();
        InputStream is = new FileInputStream("server.properties");
        try {
            settings.load(is);
        } finally {
            is.close();
        }
        // Port 0 makes the system pick a free port, which is read and then released for the server
        // to bind.
        ServerSocket free = new ServerSocket(0);
        settings.setProperty("port", String.valueOf(free.getLocalPort()));
        free.close();
        // dstID 1 routes to the echo server.
        settings.setProperty("upstream.1", "localhost:" + upstreamPort);
        settings.setProperty("proxy.protocol", String.valueOf(proxy));
        return settings;
    }

    static void awaitListening(int port) throws Exception {
        // Up to 101 tries 100 ms apart, about ten seconds in all, before the last failure is
        // rethrown.
        for (int i = 0; ; i++) {
            try {
                // A connect that succeeds shows the server is accepting; the probe is closed at
                // once without sending data.
                new Socket("localhost", port).close();
                return;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Daemon, so a thread blocked in accept or read does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * An upstream that sends back what each connection sends it; returns its port.
     */
    static int startEcho() throws IOException {
        // Bound to loopback only, with a backlog of 50.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        // Each connection gets its own thread, so a slow one does not hold up the
                        // next accept.
                        daemon(new Runnable() {
                            public void run() {
                                try {
                                    byte[] buffer = new byte[1024];
                                    int n;
                                    while ((n = socket.getInputStream().read(buffer)) != -1) {
                                        // Writes back exactly what arrived, chunk by chunk, until
                                        // the peer ends its output.
                                        socket.getOutputStream().write(buffer, 0, n);
                                    }
                                    socket.close();
                                } catch (IOException e) {
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                }
            }
        });
        return server.getLocalPort();
    }

    static Socket connect(Properties settings) throws IOException {
        Socket socket = new Socket("localhost", Integer.parseInt(settings.getProperty("port")));
        // Reads time out after 5 seconds, so a stalled server fails the test instead of hanging
        // it.
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * The client stand-in's handshake with the demo key of that name, on an open connection.
     */
    static InputOutputStream tunnel(Socket socket, String key, byte dstID) throws Exception {
        STPV1Client client = new STPV1Client(new SecureRandom(),
                new TrustedCertificateProvider("stubs/keys/trusted.p12", PASSWORD),
                new ECDHSharedKeyGenerator("stubs/keys/" + key + ".p12", PASSWORD, key));
        // dstID picks the upstream on the server side; 1 maps to the echo server set in settings.
        return client.handshake(new InputOutputStream(socket.getInputStream(), socket.getOutputStream()), dstID);
    }

    static void assertEchoes(InputOutputStream tunnel, String message) throws IOException {
        OutputStream os = tunnel.getOutputStream();
        os.write(message.getBytes(StandardCharsets.UTF_8));
        os.flush();
        // Sized by message.length(), a count of chars, so this matches only text whose UTF-8 form
        // has one byte per char, like the ASCII messages used.
        byte[] back = new byte[message.length()];
        // readFully waits for every byte, since the echo may come back in several pieces.
        new DataInputStream(tunnel.getInputStream()).readFully(back);
        assertEquals(message, new String(back, StandardCharsets.UTF_8));
    }
}
