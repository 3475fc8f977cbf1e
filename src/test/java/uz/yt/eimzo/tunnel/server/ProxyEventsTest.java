/*
 * Starts one server for the whole class, with PROXY headers on and an EventHandler that adds a
 * line per event to a shared list. Tests then drive it through raw sockets that send a header
 * before the handshake. Events are expected under the header's source address, so each test uses
 * its own source address and filters the shared list by it. The tests check three cases: a
 * malformed header gets its connection closed, a connection that never sends a header does not
 * stall the next one, and a refused client still yields connected and disconnected events.
 */
package uz.yt.eimzo.tunnel.server;

import static org.junit.Assert.assertEquals;

import java.io.EOFException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.handshake.ECDHSharedKeyGenerator;
import uz.yt.eimzo.tunnel.server.event.AuthEventInfo;
import uz.yt.eimzo.tunnel.server.event.ConnectEventInfo;
import uz.yt.eimzo.tunnel.server.event.EventHandler;
import uz.yt.eimzo.tunnel.server.event.EventInfo;
import uz.yt.eimzo.tunnel.server.event.UpstreamEventInfo;

/**
 * The server behind a proxy that sends PROXY protocol v1 headers, with a recording EventHandler.
 */
public class ProxyEventsTest {
    /**
     * Synchronized because callbacks add to it from server threads while tests read it.
     */
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static Properties settings;
    private static int upstreamPort;

    @BeforeClass
    public static void startServer() throws Exception {
        // The echo server comes first, since settings needs its port.
        upstreamPort = Fixture.startEcho();
        settings = Fixture.settings(upstreamPort, true);
        final EventHandler recorder = new EventHandler() {
            public void connected(String clientSocketAddress, ConnectEventInfo connectInfo) {
                // Each line starts with the address and a space, which eventsOf filters on.
                events.add(clientSocketAddress + " connected " + connectInfo.getSocketAddress());
            }

            public void authorized(String clientSocketAddress, AuthEventInfo authInfo) {
                events.add(clientSocketAddress + " authorized " + authInfo.getSerialNumber() + " " + authInfo.getX500Name());
            }

            public void upstream(String clientSocketAddress, UpstreamEventInfo upstreamInfo) {
                events.add(clientSocketAddress + " upstream " + upstreamInfo.getUpstreamSocketAddress());
            }

            public void disconnected(String clientSocketAddress, EventInfo eventInfo) {
                events.add(clientSocketAddress + " disconnected");
            }
        };
        // Main.start blocks while serving, so it runs on a daemon thread; its errors are only
        // printed, and awaitListening then fails the setup.
        Fixture.daemon(new Runnable() {
            public void run() {
                try {
                    Main.start(settings, recorder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Fixture.awaitListening(Integer.parseInt(settings.getProperty("port")));
    }

    private static Socket connect(String header) throws Exception {
        Socket socket = Fixture.connect(settings);
        // The header goes out raw in ASCII, before any handshake bytes, as a proxy would send it.
        socket.getOutputStream().write(header.getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /**
     * The events of one source address, once its disconnected has come and a moment has passed
     * for any repeat.
     */
    private static List<String> eventsOf(String address) throws InterruptedException {
        // Waits up to about 5 seconds, 50 tries of 100 ms, for the disconnected event.
        for (int i = 0; i < 50 && !events.contains(address + " disconnected"); i++) {
            Thread.sleep(100);
        }
        // The extra 300 ms gives a repeated disconnected time to arrive, so the exact-list
        // assertion catches it.
        Thread.sleep(300);
        List<String> of = new ArrayList<String>();
        // Iterating a synchronizedList needs its lock held by hand.
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(address + " ")) {
                    of.add(event);
                }
            }
        }
        return of;
    }

    @Test
    public void badHeaderIsClosedAndTunnelCarriesHeaderSource() throws Exception {
        // A TCP6 header with no addresses and no CRLF; read giving -1 within the 5-second timeout
        // shows the server closed the connection.
        Socket bad = connect("PROXY TCP6 ");
        assertEquals(-1, bad.getInputStream().read());
        bad.close();

        Socket socket = connect("PROXY TCP4 203.0.113.7 127.0.0.1 5555 443\r\n");
        InputOutputStream tunnel = Fixture.tunnel(socket, "client", (byte) 1);
        Fixture.assertEchoes(tunnel, "behind a proxy\n");
        socket.close();

        // Loads the client's own certificate to build the expected authorized line; getCertificate
        // ignores its arguments, so nulls do.
        X509Certificate client = (X509Certificate) new ECDHSharedKeyGenerator("stubs/keys/client.p12", Fixture.PASSWORD, "client")
                .getCertificate(null, null);
        // The address as text, with an empty host name before the slash.
        String address = "/203.0.113.7:5555";
        // Exactly four events in this order; the serial is lowercase hex from toString(16).
        assertEquals(Arrays.asList(
                address + " connected " + address,
                address + " authorized " + client.getSerialNumber().toString(16) + " " + client.getSubjectDN().getName(),
                address + " upstream localhost/127.0.0.1:" + upstreamPort,
                address + " disconnected"), eventsOf(address));
    }

    @Test
    public void connectionWithoutHeaderDoesNotHoldUpTheNext() throws Exception {
        // An empty header: this socket connects but sends nothing.
        Socket silent = connect("");
        Socket socket = connect("PROXY TCP4 203.0.113.9 127.0.0.1 7777 443\r\n");
        // Ten seconds instead of five for this handshake while the silent connection stays open.
        socket.setSoTimeout(10000);
        Fixture.assertEchoes(Fixture.tunnel(socket, "client", (byte) 1), "after a silent one\n");
        socket.close();
        // Closed last, so it stays open and silent for the whole tunnel.
        silent.close();
    }

    @Test
    public void refusedConnectionIsConnectedAndDisconnected() throws Exception {
        Socket socket = connect("PROXY TCP4 203.0.113.8 127.0.0.1 6666 443\r\n");
        try {
            // The stranger key is expected to be refused, which the client sees as the stream
            // ending, so EOFException is swallowed.
            Fixture.tunnel(socket, "stranger", (byte) 1);
        } catch (EOFException e) {
        }
        socket.close();
        String address = "/203.0.113.8:6666";
        // Only connected and disconnected: a refused peer gets no authorized or upstream event.
        assertEquals(Arrays.asList(address + " connected " + address, address + " disconnected"), eventsOf(address));
    }
}
